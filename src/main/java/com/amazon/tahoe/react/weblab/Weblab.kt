package com.amazon.tahoe.react.weblab

/**
 * Enum to keep track of all weblabs available to the Freetime Android element
 */
enum class Weblab(val simpleName: String, val weblabId: String) {
    /**
     * simpleName is the preference key and the key in the map sent to JS; weblabId is the
     * server-side id.
     */
    RothkoVideoPlayer("rothkoVideoPlayer", "TAHOE_309328");
}
