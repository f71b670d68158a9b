package com.amazon.tahoe.react.metrics

import java.util.HashMap

/**
 * A simple in-memory key-value store for common global attributes.
 */
class GlobalAttributesStore {
    private val store = HashMap<String, String>()

    @Synchronized fun storeAttribute(key: String, value: String) {
        store[key] = value
    }

    /**
     * Returns null for a key never stored, or one removed by clearStore.
     */
    fun getAttributeFor(key: String) = store[key]

    @Synchronized fun clearStore() {
        store.clear()
    }
}
