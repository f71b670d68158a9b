/*
 * Keeps three running counters (fed, rendered and dropped) that pipelines raise one at a time, and
 * getRendererDebugInfo prints them as one line. AtomicLongs let pipelines on different threads
 * raise them without a lock; the three reads are separate, so one line may mix values from
 * slightly different moments.
 */
package com.amazon.avod.media.playback.pipeline;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nonnull;

/**
 * Counts what the media pipelines of a renderer did, for the renderer's debug information.
 */
public class RendererDebugTracker {
    private final AtomicLong mSamplesFed = new AtomicLong();
    private final AtomicLong mSamplesRendered = new AtomicLong();
    private final AtomicLong mFramesDropped = new AtomicLong();

    public void onSampleFed() {
        mSamplesFed.incrementAndGet();
    }

    public void onSampleRendered() {
        mSamplesRendered.incrementAndGet();
    }

    public void onFrameDropped() {
        mFramesDropped.incrementAndGet();
    }

    @Nonnull
    public String getRendererDebugInfo() {
        // Locale.US keeps the numbers formatted the same on every device locale.
        return String.format(Locale.US, "fed=%d rendered=%d dropped=%d",
                mSamplesFed.get(), mSamplesRendered.get(), mFramesDropped.get());
    }
}
