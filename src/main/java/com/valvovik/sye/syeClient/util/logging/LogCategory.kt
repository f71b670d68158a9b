package com.valvovik.sye.syeClient.util.logging

/**
 * The part of the client a log line is about.
 */
enum class LogCategory {
    Video
}
