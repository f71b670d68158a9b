/*
 * Provides a DiagnosticDataCollector that records nothing. Registering and unregistering
 * listeners, initialization and shutdown do nothing. Counts, bitrates, frame rate and play head
 * read as zero. The diagnostic, error and buffering getters return a new empty TreeSet. The
 * aggregated, CDN-switch and manifest-refresh getters, the context, the queued event and the
 * fragment quality counter return null.
 */
package com.amazon.avod.playback.smoothstream.diagnostics;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.media.framework.event.EventDispatcher;
import com.amazon.avod.playback.event.PlaybackEvent;
import com.google.common.collect.Sets;

import java.util.TreeSet;

import javax.annotation.Nullable;

/**
 * Dummy implementation of DiagnosticDataCollector that does not collect any data. Supports the no-op case.
 */
class NoDiagnosticDataCollector implements DiagnosticDataCollector {

    @Override
    public void shutdown() {
        // no-op
    }

    @Override
    public void registerDiagnosticUpdateListener(final DiagnosticUpdateListener listener) {
        // no-op
    }

    @Override
    public void unregisterDiagnosticUpdateListener(final DiagnosticUpdateListener listener) {
        // no-op
    }

    @Override
    public TreeSet<DiagnosticDataPoint> getDiagnosticDataPoints() {
        // Each call builds a new empty TreeSet, so isEmpty is safe for callers to test, but
        // calling last() on it would throw NoSuchElementException.
        return Sets.newTreeSet();
    }

    @Override
    public TreeSet<ErrorDataPoint> getErrorDataPoints() {
        return Sets.newTreeSet();
    }

    @Override
    public TreeSet<BufferingDataPoint> getBufferingDataPoints() {
        return Sets.newTreeSet();
    }

    @Override
    @Nullable
    public TreeSet<AggregatedDataPoint> getAggregatedDataPoints() {
        // Returns null rather than an empty set, as the CDN-switch and manifest-refresh getters
        // below also do, so callers must check for null before iterating.
        return null;
    }

    @Override
    public TreeSet<CdnSwitchedDataPoint> getCdnSwitchedDataPoints() {
        return null;
    }

    @Override
    public int getAudioQualityCount() {
        // This count reads as zero, as do the other counts, bitrates, frame rate and play head,
        // because nothing is ever recorded.
        return 0;
    }

    @Override
    public int getVideoQualityCount() {
        return 0;
    }

    @Override
    public int getBufferingCount() {
        return 0;
    }

    @Override
    public int getLastAudioBitrate() {
        return 0;
    }

    @Override
    public int getLastVideoBitrate() {
        return 0;
    }

    @Override
    @Nullable
    public String getDrmScheme() {
        return null;
    }

    @Override
    @Nullable
    public String getRendererScheme() {
        return null;
    }

    @Override
    public double getFramesPerSecond() {
        return 0;
    }

    @Override
    public int getTotalRendererDroppedCount() {
        return 0;
    }

    @Override
    public int getTotalDecoderDroppedCount() {
        return 0;
    }

    @Override
    public long getPlayHeadInNanos() {
        return 0;
    }

    @Override
    public void initialize(final EventDispatcher eventDispatcher,
                           final ContentSessionContext playbackSessionContext) {
        // no-op
    }

    @Override
    public ContentSessionContext getContext() {
        // No session context exists here, so this returns null, and any code reading the context
        // must handle that case.
        return null;
    }

    @Override
    @Nullable
    public TreeSet<ManifestRefreshDataPoint> getManifestRefreshDataPoints() {
        return null;
    }

    @Override
    @Nullable
    public PlaybackEvent getQueuedPlaybackEvent() {
        return null;
    }

    @Override
    public VideoFragmentQualityCounter getVideoFragmentQualityCounter() {
        return null;
    }
}
