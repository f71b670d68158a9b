package com.amazon.avod.qos.reporter;

/**
 * Reports the per-fragment QoS metrics of a streamed session. Downloads that are not to report them get
 * {@link com.amazon.avod.qos.reporter.internal.SmoothStreamingNoOpReporter}.
 */
public interface SmoothStreamingReporter {
}
