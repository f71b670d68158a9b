package com.amazon.tahoe.react.utils

import kotlin.text.Regex

/**
 * Replaces each Directed ID with its last 4 characters.
 */
private val directedIdRegex = Regex("amzn1\\.account\\.[a-zA-Z0-9-]{16,24}([a-zA-Z0-9-]{4})")
/**
 * Suffixes under 20 characters after the prefix never match and stay unchanged.
 */
fun obfuscateDirectedIds(string: String): String {
    return string.replace(directedIdRegex) { it.groupValues[1] }
}
