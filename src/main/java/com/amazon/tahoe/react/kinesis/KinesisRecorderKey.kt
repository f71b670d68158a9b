package com.amazon.tahoe.react.kinesis

/**
 * Which Kinesis recorder a record goes through: the signed-in (AUTH) or the anonymous (UNAUTH) one.
 */
enum class KinesisRecorderKey {
    AUTH,
    UNAUTH
}
