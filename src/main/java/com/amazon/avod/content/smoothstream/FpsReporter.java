package com.amazon.avod.content.smoothstream;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.event.ContentFpsEvent;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.google.common.base.Preconditions;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Works out the frame rate of the video from the fragments read (frames in a fragment over its duration) and posts
 * a {@link ContentFpsEvent} whenever it differs from the last one posted.
 */
class FpsReporter implements FpsReporterInterface {
    private final ContentManagementEventBus mEventBus;
    private double mLastReportedFps = -1;

    FpsReporter(@Nonnull final ContentManagementEventBus eventBus) {
        mEventBus = Preconditions.checkNotNull(eventBus, "eventBus");
    }

    @Override
    public void processFragment(@Nonnull final ContentSessionContext context, @Nonnull final SmoothStreamingURI responseUri,
            @Nonnull final Fragment fragment) {
        if (!responseUri.isVideo() || responseUri.isInitFragment()) {
            return;
        }
        final long durationNanos = responseUri.getDurationInNanos();
        final int frameCount = fragment.getSampleCount();
        if (durationNanos <= 0 || frameCount <= 0) {
            return;
        }
        final double fps = frameCount * (double) TimeUnit.SECONDS.toNanos(1) / durationNanos;
        synchronized (this) {
            if (fps == mLastReportedFps) {
                return;
            }
            mLastReportedFps = fps;
        }
        mEventBus.postEvent(new ContentFpsEvent(fps));
    }
}
