/*
 * Bundles the nine values one heuristics instance needs, eight config blocks and a settings id,
 * into one object that cannot change after construction. Every field is final and is set once in
 * the constructor. Each getter returns the stored reference, so repeated calls give the same
 * object for the life of the instance. Null checks happen only at construction. A caller learns of
 * a missing required block there, as a NullPointerException, and not later when a getter is used.
 */
package com.amazon.avod.dash.config.miyagi;

import com.amazon.avod.content.dash.quality.heuristic.CVBRSupportConfig;
import com.amazon.avod.content.dash.quality.heuristic.DownloadConfig;
import com.amazon.avod.content.dash.quality.heuristic.GraphConfig;
import com.amazon.avod.content.dash.quality.heuristic.HeuristicsPlaybackConfig;
import com.amazon.avod.content.dash.quality.heuristic.ThroughputBitrateSelectorConfig;
import com.amazon.avod.content.dash.quality.heuristic.shortbuffer.NativeShortBufferHeuristicsConfig;
import com.amazon.avod.content.urlvending.QoeConfigInterface;
import com.amazon.avod.dash.config.bola.BolaConfigInterface;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The set of config blocks one heuristics instance runs with. The native heuristics engine reads
 * the blocks through the getters.
 */
public class HeuristicsConfig {
    private final GraphConfig mGraphConfig;
    private final DownloadConfig mDownloadConfig;
    private final CVBRSupportConfig mCVBRSupportConfig;
    private final ThroughputBitrateSelectorConfig mThroughputBitrateSelectorConfig;
    private final HeuristicsPlaybackConfig mHeuristicsPlaybackConfig;
    private final NativeShortBufferHeuristicsConfig mShortBufferHeuristicsConfig;
    private final QoeConfigInterface mQoeConfig;
    private final BolaConfigInterface mBolaConfig;
    /**
     * A required string kept next to the blocks; only null is rejected, so an empty id is accepted
     * and returned as is.
     */
    private final String mHeuristicsSettingsId;

    /**
     * The playback config may be null; every other block is required.
     */
    public HeuristicsConfig(@Nonnull final GraphConfig graphConfig,
                            @Nonnull final DownloadConfig downloadConfig,
                            @Nonnull final CVBRSupportConfig cvbrSupportConfig,
                            @Nonnull final ThroughputBitrateSelectorConfig throughputBitrateSelectorConfig,
                            @Nullable final HeuristicsPlaybackConfig heuristicsPlaybackConfig,
                            @Nonnull final NativeShortBufferHeuristicsConfig shortBufferHeuristicsConfig,
                            @Nonnull final QoeConfigInterface qoeConfig,
                            @Nonnull final BolaConfigInterface bolaConfig,
                            @Nonnull final String heuristicsSettingsId) {
        // checkNotNull returns its argument or throws NullPointerException with the parameter name
        // as the message, so each line checks and assigns in one step. The checks run in parameter
        // order, so the first null argument decides which name the exception reports.
        mGraphConfig = Preconditions.checkNotNull(graphConfig, "graphConfig");
        mDownloadConfig = Preconditions.checkNotNull(downloadConfig, "downloadConfig");
        mCVBRSupportConfig = Preconditions.checkNotNull(cvbrSupportConfig, "cvbrSupportConfig");
        mThroughputBitrateSelectorConfig =
                Preconditions.checkNotNull(throughputBitrateSelectorConfig, "throughputBitrateSelectorConfig");
        // This is the only assignment without a check, so getHeuristicsPlaybackConfig is the one
        // getter whose callers must handle null.
        mHeuristicsPlaybackConfig = heuristicsPlaybackConfig;
        mShortBufferHeuristicsConfig =
                Preconditions.checkNotNull(shortBufferHeuristicsConfig, "shortBufferHeuristicsConfig");
        mQoeConfig = Preconditions.checkNotNull(qoeConfig, "qoeConfig");
        mBolaConfig = Preconditions.checkNotNull(bolaConfig, "bolaConfig");
        mHeuristicsSettingsId = Preconditions.checkNotNull(heuristicsSettingsId, "heuristicsSettingsId");
    }

    /**
     * All getters work the same way: they return the final field, with no copy and no lookup.
     */
    @Nonnull
    public GraphConfig getGraphConfig() {
        return mGraphConfig;
    }

    @Nonnull
    public DownloadConfig getDownloadConfig() {
        return mDownloadConfig;
    }

    @Nonnull
    public CVBRSupportConfig getCVBRSupportConfig() {
        return mCVBRSupportConfig;
    }

    @Nonnull
    public ThroughputBitrateSelectorConfig getThroughputBitrateSelectorConfig() {
        return mThroughputBitrateSelectorConfig;
    }

    @Nullable
    public HeuristicsPlaybackConfig getHeuristicsPlaybackConfig() {
        return mHeuristicsPlaybackConfig;
    }

    @Nonnull
    public NativeShortBufferHeuristicsConfig getShortBufferHeuristicsConfig() {
        return mShortBufferHeuristicsConfig;
    }

    @Nonnull
    public QoeConfigInterface getQoeConfig() {
        return mQoeConfig;
    }

    @Nonnull
    public BolaConfigInterface getBolaConfig() {
        return mBolaConfig;
    }

    @Nonnull
    public String getHeuristicsSettingsId() {
        return mHeuristicsSettingsId;
    }
}
