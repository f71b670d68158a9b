package com.amazon.avod.qos.reporter;

/**
 * How a diagnostic value reported to Aloysius is to be read: a discrete value is a single reading
 * at the time of the event.
 */
public enum AloysiusDiagnosticsState {
    Discrete
}
