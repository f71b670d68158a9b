/*
 * Chooses the quality level and the timeout for each fragment download of one stream.
 * getDownloadParameters first takes a heuristic level, either the configured default or one based
 * on average bandwidth. It passes that level with a shared selection state to the component set,
 * which returns the level actually used, and then asks for the timeout of the resulting URI.
 * initialize must be called before any download parameters are requested. The update methods store
 * bandwidth, buffer size and streaming state, and every method is synchronized because these
 * fields are shared between callers.
 */
package com.amazon.avod.content.smoothstream.quality;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.config.SmoothStreamingHeuristicConfig;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.quality.defaults.DefaultQualityConfiguration;
import com.amazon.avod.content.smoothstream.quality.timeout.FragmentTimeoutSelector;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Picks a throughput-based quality level (the highest level whose bitrate fits the average
 * bandwidth times the lookup factor, lowered further on each retry), then lets the component set
 * constrain it. Before the first bandwidth sample, and after a seek, the default quality is the
 * starting point.
 */
public class ComponentizedStreamingBitrateSelector implements StreamingBitrateSelector {
    private final DefaultQualityConfiguration mQualityConfig;
    private final SmoothStreamingHeuristicConfig mHeuristicConfig;
    private final SmoothStreamingPlaybackConfig mPlaybackConfig;
    private final StreamingBitrateSelectionState mSelectionState = new StreamingBitrateSelectionState();

    private ContentSessionContext mContext;
    private StreamIndex mStreamIndex;
    private StreamingBitrateSelectionComponentSet mComponents;
    private FragmentTimeoutSelector mTimeoutSelector;
    private StreamingState mStreamingState = StreamingState.STEADY;
    private long mBufferSizeInNanos;
    /**
     * -1 means there is no bandwidth sample yet, which sends selection to the default quality; the
     * first updateBandwidth call replaces it.
     */
    private int mAverageBandwidth = -1;

    public ComponentizedStreamingBitrateSelector(@Nonnull final DefaultQualityConfiguration qualityConfig,
                                                 @Nonnull final SmoothStreamingHeuristicConfig heuristicConfig,
                                                 @Nonnull final SmoothStreamingPlaybackConfig playbackConfig) {
        mQualityConfig = Preconditions.checkNotNull(qualityConfig, "qualityConfig");
        mHeuristicConfig = Preconditions.checkNotNull(heuristicConfig, "heuristicConfig");
        mPlaybackConfig = Preconditions.checkNotNull(playbackConfig, "playbackConfig");
    }

    @Override
    public synchronized void initialize(@Nonnull final ContentSessionContext context,
                                        @Nonnull final StreamIndex streamIndex,
                                        @Nonnull final StreamingBitrateSelectionComponentSet components,
                                        @Nonnull final FragmentTimeoutSelector timeoutSelector) {
        mContext = Preconditions.checkNotNull(context, "context");
        mStreamIndex = Preconditions.checkNotNull(streamIndex, "streamIndex");
        mComponents = Preconditions.checkNotNull(components, "components");
        mTimeoutSelector = Preconditions.checkNotNull(timeoutSelector, "timeoutSelector");
    }

    @Override
    public synchronized void updateStreamState(@Nonnull final StreamingState state) {
        mStreamingState = Preconditions.checkNotNull(state, "state");
    }

    @Override
    public synchronized void updateBufferSizeInNanos(final long bufferSizeInNanos) {
        mBufferSizeInNanos = bufferSizeInNanos;
    }

    @Override
    public synchronized void updateBandwidth(final int bandwidth, final int average) {
        mAverageBandwidth = average;
        // A fresh sample after a seek means the history applies again.
        mStreamingState = StreamingState.STEADY;
    }

    @Override
    public synchronized FragmentDownloadParameters getDownloadParameters(@Nonnull final SmoothStreamingURI uri, final int tryNumber) {
        // Only mComponents is checked, but initialize sets all four fields together, so this check
        // covers them all.
        Preconditions.checkState(mComponents != null, "initialize must be called first");
        // Init fragments and URIs with no quality level skip heuristic and component selection and
        // keep their own URI.
        if (uri.isInitFragment() || uri.getQualityLevel() == null) {
            return new FragmentDownloadParameters(uri, mTimeoutSelector.getTimeoutInNanos(uri, tryNumber, mBufferSizeInNanos));
        }
        final int chunkIndex = uri.getChunkIndex();
        final QualityLevel heuristic = selectHeuristicQuality(chunkIndex, tryNumber);

        // mSelectionState is one reused object that each call overwrites; synchronization keeps
        // two calls from mixing their values.
        mSelectionState.set(mStreamIndex, chunkIndex, uri.getFragmentType());
        final QualityLevel selected = mComponents.selectQuality(mSelectionState, heuristic);

        // When the components keep the URI's own level, the same URI object is reused. The timeout
        // is computed for the final URI, so it matches the chosen level.
        final SmoothStreamingURI selectedUri = selected.equals(uri.getQualityLevel())
                ? uri : uri.getSmoothStreamingUriForQuality(selected);
        return new FragmentDownloadParameters(selectedUri,
                mTimeoutSelector.getTimeoutInNanos(selectedUri, tryNumber, mBufferSizeInNanos));
    }

    private QualityLevel selectHeuristicQuality(final int chunkIndex, final int tryNumber) {
        final QualityLevel[] levels = mStreamIndex.getSortedQualityLevels(chunkIndex);
        // The default path is taken both before any bandwidth sample and while seeking. The video
        // default uses only the context, while the audio default also uses the stream index. With
        // no default configured, the first entry of the sorted levels is used.
        if (mAverageBandwidth < 0 || mStreamingState == StreamingState.SEEKING) {
            final QualityLevel defaultQuality = mStreamIndex.isVideo()
                    ? mQualityConfig.getVideoQuality(mContext)
                    : mQualityConfig.getAudioQuality(mContext, mStreamIndex);
            if (defaultQuality != null) {
                return mStreamIndex.getQualityLevel(chunkIndex, defaultQuality);
            }
            return levels[0];
        }
        // Example: an average of 2,000,000 and a lookup factor of 0.8 give 1,600,000. On try 3
        // with a downswitch factor of 0.5 the loop runs for i = 1 and 2, giving 400,000. Try 1 or
        // lower applies no downswitch.
        double targetBitrate = mAverageBandwidth * (double) mHeuristicConfig.getLookupFactor();
        for (int i = 1; i < tryNumber; i++) {
            targetBitrate *= mHeuristicConfig.getStreamingFragmentRetryDownswitchFactor();
        }
        // Levels are sorted by ascending bitrate; the lowest is kept when none fits.
        QualityLevel selected = levels[0];
        // Every level is scanned, and the last one in array order with a bitrate at or below the
        // target wins, so with ascending order it is the highest level that fits. A bitrate equal
        // to the target counts as fitting.
        for (final QualityLevel level : levels) {
            if (level.getBitrate() <= targetBitrate) {
                selected = level;
            }
        }
        return selected;
    }
}
