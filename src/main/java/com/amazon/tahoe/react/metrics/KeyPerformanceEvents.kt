/*
 * Holds constant string names for key performance events.
 */
package com.amazon.tahoe.react.metrics

class KeyPerformanceEvents {
    companion object {
        const val APP_INIT_NATIVE = "app_init_native"
        const val READER_LOADED = "reader_loaded"
        const val VIDEO_PLAYER_LOADED = "video_player_loaded"
    }
}
