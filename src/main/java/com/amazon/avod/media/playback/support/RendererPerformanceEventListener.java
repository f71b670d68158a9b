package com.amazon.avod.media.playback.support;

import javax.annotation.Nonnull;

/**
 * Told by a renderer when it reports low performance (dropped or late frames).
 */
public interface RendererPerformanceEventListener {
    void onLowPerformanceReported(@Nonnull RendererPerformanceData data);
}
