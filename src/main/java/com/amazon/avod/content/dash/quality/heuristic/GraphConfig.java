package com.amazon.avod.content.dash.quality.heuristic;

/**
 * Marker for the graph settings block of a heuristics configuration. Its values are read by the
 * native heuristics engine only.
 */
public interface GraphConfig {
}
