package com.amazon.avod.qos.reporter.internal;

import com.amazon.avod.qos.reporter.SmoothStreamingReporter;

/**
 * The per-fragment reporter of sessions that report no per-fragment metrics.
 */
public class SmoothStreamingNoOpReporter implements SmoothStreamingReporter {
}
