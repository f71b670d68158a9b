package com.amazon.tahoe.react.modules

/**
 * How the app was started, as used for the start state of feature metrics.
 */
enum class AppStartState(val startState: String) {
    FTUE("FTUE"),
    COLD("COLD"),
    WARM("WARM")
}
