package com.amazon.avod.feedback;

/**
 * The app's reporter of its logs (for feedback), held app-wide by {@link LogReporterHolder}. The
 * app supplies the implementation.
 */
public interface LogReporter {
}
