package com.amazon.avod.perf.internal;

/**
 * Contains settings for perf
 */
public interface PerfSettings {

    /**
     * Is performance logging to logged remotely, which is binded to a perf trigger with
     * useRemoteSettings = 1.
     */
    public boolean isPerfLoggingEnabled();

    /**
     * The logging level for traces, inherited from Log.
     */
    public int getTraceLevel();

    /**
     * Should lazy formatting be enabled.
     */
    public boolean isLazyFormattingEnabled();
    
    /**
     * The maximum size that {@link com.amazon.avod.perf.internal.FileReporter#FileReporter}
     * will permit its memory buffer to grow to before removing the oldest entries due to new space
     * being required.
     */
    public int getMemoryBufferMaxSize();
    
}
