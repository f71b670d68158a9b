package com.amazon.avod.media.framework.profiling;

/**
 * Times named stretches of media work. A trace is stopped by its name on the thread that started it.
 */
public interface MediaProfiler {
    void start(String traceName);

    void stop(String traceName);
}
