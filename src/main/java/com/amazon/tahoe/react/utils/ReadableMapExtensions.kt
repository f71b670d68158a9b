package com.amazon.tahoe.react.utils

import com.facebook.react.bridge.ReadableMap

/**
 * Returns the map's string at key, or defaultValue when the key is absent or getString returns
 * null.
 */
fun ReadableMap.getStringOrDefault(key: String, defaultValue: String): String {
    return takeIf { this.hasKey(key) }?.getString(key) ?: defaultValue
}
