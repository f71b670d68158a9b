package com.amazon.avod.qos.internal;

/**
 * Something that reports the device running low on memory.
 */
public interface LowMemoryReporter {
    void reportLowMemory();
}
