package com.amazon.avod.content.dash.quality.heuristic;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.urlvending.QoeConfigInterface;

import java.nio.ByteBuffer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Interface for the heuristics download engine.
 */
public interface Heuristics {

    /**
     * Settings id strings that getSettingsId can return.
     */
    String HEURISTICS_SETTINGS_ID_G2S2 = "HeuristicsSettingsIdG2S2";
    String HEURISTICS_SETTINGS_ID_NOT_FOUND = "HeuristicsSettingsIdNotFound";

    /**
     * Value indicating that a fragment size is not known.
     */
    long INVALID_FRAGMENT_SIZE = -1;

    ByteBuffer getState() throws ContentException;

    @Nonnull
    String getSettingsId();

    float getVersionInfo();

    long getLatencyStandardDeviationMillis();

    long getLatencyAverageMillis();

    long getBandwidthAverageBytesPerSecond();

    long getBandwidthPredictionErrorAvgBytesPerSecond();

    /**
     * streamBehavior takes a StreamBehavior.getValue() number. CompositeHeuristicsCallbacks
     * registers every stream index with 0 before start.
     */
    void setStreamIndex(int streamIndex, int streamBehavior) throws ContentException;

    void setStreamHandle(int streamIndex, long handle) throws ContentException;

    /**
     * CompositeHeuristicsCallbacks calls resume from start(), and calls pause then release from
     * cancel(), in that order.
     */
    void resume() throws ContentException;

    void pause() throws ContentException;

    void release() throws ContentException;

    long getBandwidthStandardDeviationBytesPerSecond();

    @Nonnull
    StreamBehavior getStreamBehavior();

    /** Interfaces used during initialization **/
    void initialize(@Nonnull HeuristicsCallbacks callbacks,
                    ContentSessionContext contentSessionContext) throws ContentException;

    /**
     * Reports whether initialize has completed for this engine.
     */
    boolean isInitialized();

    void downloadResumed() throws ContentException;

    void downloadPaused() throws ContentException;

    /**
     * A fragment size that is not known is passed as INVALID_FRAGMENT_SIZE (-1).
     */
    void reportDownloadProgress(int streamIndex,
                                int fragmentIndex,
                                long downloadHandle,
                                long downloadTimeHundredNanos,
                                long bytesReceived,
                                DownloadStatus downloadStatus,
                                long fragmentSize) throws ContentException;

    /** @return Heuristics playback configuration, if any. */
    @Nullable
    HeuristicsPlaybackConfig getHeuristicsPlaybackConfig();

    /** @return Qoe configuration */
    @Nonnull
    QoeConfigInterface getQoeConfig();

    /** @return Heuristics download config */
    @Nonnull
    DownloadConfig getDownloadConfig();

    /** @return Heuristics algorithm currently used */
    @Nonnull
    HeuristicAlgorithm getAlgorithm();

    /** Interfaces used during playback **/

    /** Interface called when playback state changed  */
    void onPlaybackStateChange(HeuristicsPlaybackState playbackState);

    /** Interface called when buffer state changed */
    void bufferStateChanged() throws ContentException;
}
