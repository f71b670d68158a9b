package com.amazon.avod.playback.metrics.pmet;

/**
 * A component used for validation; the source of a validated counter metric.
 */
public enum MetricComponent {
    /**
     * The lone semicolon ends an empty constant list. Constants go before it.
     */
    ;
}
