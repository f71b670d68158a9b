/*
 * Snapshot holding renderer performance data and two lists of buffers, none of which may be null.
 * The constructor rejects nulls with a NullPointerException naming the argument.
 */
package com.amazon.avod.media.playback.support;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * A snapshot of a player's renderer performance and content buffers.
 */
public class PlayerStatistics {
    /**
     * Statistics of a player that has nothing to report.
     */
    public static final PlayerStatistics EMPTY_PLAYER_STATS =
            new PlayerStatistics(RendererPerformanceData.EMPTY_PERF_DATA, ImmutableList.<Buffer>of(), ImmutableList.<Buffer>of());

    private final RendererPerformanceData mRendererPerformanceData;
    private final List<Buffer> mFrontBuffers;
    private final List<Buffer> mBackBuffers;

    public PlayerStatistics(@Nonnull final RendererPerformanceData rendererPerformanceData,
                            @Nonnull final List<Buffer> frontBuffers,
                            @Nonnull final List<Buffer> backBuffers) {
        mRendererPerformanceData = Preconditions.checkNotNull(rendererPerformanceData, "rendererPerformanceData");
        // The lists are stored as passed, not copied, so a caller that later changes one also
        // changes this snapshot. EMPTY_PLAYER_STATS passes immutable empty lists.
        mFrontBuffers = Preconditions.checkNotNull(frontBuffers, "frontBuffers");
        mBackBuffers = Preconditions.checkNotNull(backBuffers, "backBuffers");
    }

    @Nonnull
    public RendererPerformanceData getRendererPerformanceData() {
        return mRendererPerformanceData;
    }

    @Nonnull
    public List<Buffer> getFrontBuffers() {
        return mFrontBuffers;
    }

    /**
     * The name is singular, but this returns the whole list of back buffers.
     */
    @Nonnull
    public List<Buffer> getBackBuffer() {
        return mBackBuffers;
    }
}
