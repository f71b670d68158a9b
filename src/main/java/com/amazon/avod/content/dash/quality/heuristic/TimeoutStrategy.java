package com.amazon.avod.content.dash.quality.heuristic;

/**
 * What the heuristics engine bases a fragment download timeout on: the fragment's duration, or
 * the duration already buffered. The native engine receives the ordinal.
 */
public enum TimeoutStrategy {
    FRAGMENT_DURATION,
    BUFFERED_DURATION
}
