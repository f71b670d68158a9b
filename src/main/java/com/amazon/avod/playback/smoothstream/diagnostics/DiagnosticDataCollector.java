package com.amazon.avod.playback.smoothstream.diagnostics;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.media.framework.event.EventDispatcher;
import com.amazon.avod.playback.event.PlaybackEvent;

import java.util.TreeSet;

import javax.annotation.Nullable;

/**
 * Collects what the developer diagnostics views show of a playback: the fragments downloaded, the
 * errors, buffering and CDN switches, and the playback's current state. The sets handed out are
 * the live ones; iterate them while synchronized on them.
 */
public interface DiagnosticDataCollector {
    /**
     * Starts collecting from the content session's events.
     */
    void initialize(EventDispatcher contentEventBus, ContentSessionContext context);

    void shutdown();

    ContentSessionContext getContext();

    void registerDiagnosticUpdateListener(DiagnosticUpdateListener listener);

    void unregisterDiagnosticUpdateListener(DiagnosticUpdateListener listener);

    TreeSet<DiagnosticDataPoint> getDiagnosticDataPoints();

    TreeSet<ErrorDataPoint> getErrorDataPoints();

    TreeSet<BufferingDataPoint> getBufferingDataPoints();

    TreeSet<AggregatedDataPoint> getAggregatedDataPoints();

    @Nullable
    TreeSet<CdnSwitchedDataPoint> getCdnSwitchedDataPoints();

    @Nullable
    TreeSet<ManifestRefreshDataPoint> getManifestRefreshDataPoints();

    int getAudioQualityCount();

    int getVideoQualityCount();

    int getBufferingCount();

    int getLastAudioBitrate();

    int getLastVideoBitrate();

    @Nullable
    String getDrmScheme();

    @Nullable
    String getRendererScheme();

    double getFramesPerSecond();

    int getTotalRendererDroppedCount();

    int getTotalDecoderDroppedCount();

    long getPlayHeadInNanos();

    /**
     * @return the next queued playback event for the diagnostics toast, or null when none is queued
     */
    @Nullable
    PlaybackEvent getQueuedPlaybackEvent();

    VideoFragmentQualityCounter getVideoFragmentQualityCounter();
}
