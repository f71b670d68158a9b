/*
 * Builds the per-stream bitrate selector and its component set for a playback session.
 * newBitrateSelector creates a ComponentizedStreamingBitrateSelector, asks newComponentSet for
 * components suited to the session type and stream kind, and initializes the selector with those
 * components plus a fresh fragment timeout selector for the same stream. newComponentSet delegates
 * the choice of components to a StreamingBitrateSelectionComponentFactory and initializes the
 * chosen set with the session context before returning it. newBitrateSelectionComponentSet exposes
 * the same path with a caller-chosen DASH flag, while newBitrateSelector always requests the
 * non-DASH sets.
 */
package com.amazon.avod.content.smoothstream.quality;

import com.amazon.avod.content.ContentSessionConfiguration;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.config.SmoothStreamingHeuristicConfig;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.quality.defaults.DefaultQualityConfiguration;
import com.amazon.avod.content.smoothstream.quality.timeout.FragmentTimeoutSelectorFactory;
import com.amazon.avod.content.smoothstream.storage.SmoothStreamingContentStore;
import com.amazon.avod.media.framework.network.NetworkHistoryManager;
import com.amazon.avod.media.playback.internal.config.MediaQualityConfig;
import com.amazon.avod.playback.capability.DeviceCapability;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

public class BitrateSelectorFactory {
    private final DefaultQualityConfiguration mQualityConfig;
    private final SmoothStreamingHeuristicConfig mHeuristicConfig;
    private final FragmentTimeoutSelectorFactory mFragmentTimeoutSelectorFactory;
    private final StreamingBitrateSelectionComponentFactory mStreamingComponentsFactory;


    /**
     * Wires the production collaborators: a FragmentTimeoutSelectorFactory built from the playback
     * config, and a ConfigurableStreamingBitrateSelectionComponentFactory that receives every
     * config plus network history, content store, device capability and the session config.
     */
    public BitrateSelectorFactory(@Nonnull final DefaultQualityConfiguration qualityConfig,
                                  @Nonnull final ContentSessionConfiguration sessionConfig,
                                  @Nonnull final SmoothStreamingHeuristicConfig heuristicConfig,
                                  @Nonnull final SmoothStreamingPlaybackConfig playbackConfig,
                                  @Nonnull final NetworkHistoryManager networkHistoryManager,
                                  @Nonnull final MediaQualityConfig mediaQualityConfig,
                                  @Nonnull final SmoothStreamingContentStore contentStore,
                                  @Nonnull final DeviceCapability deviceCapability) {
        this(qualityConfig,
                heuristicConfig,
                new FragmentTimeoutSelectorFactory(playbackConfig),
                new ConfigurableStreamingBitrateSelectionComponentFactory(qualityConfig, heuristicConfig, playbackConfig, networkHistoryManager,
                      mediaQualityConfig, contentStore, deviceCapability, sessionConfig));
    }

    /**
     * Takes ready-made factories so tests can supply fakes; unlike the public constructor's
     * delegate, it stores its arguments without null checks.
     */
    @VisibleForTesting
    BitrateSelectorFactory(@Nonnull final DefaultQualityConfiguration qualityConfig,
                           @Nonnull final SmoothStreamingHeuristicConfig heuristicConfig,
                           @Nonnull final FragmentTimeoutSelectorFactory fragmentTimeoutSelectorFactory,
                           @Nonnull final StreamingBitrateSelectionComponentFactory streamingComponentsFactory) {
        mQualityConfig = qualityConfig;
        mHeuristicConfig = heuristicConfig;
        mFragmentTimeoutSelectorFactory = fragmentTimeoutSelectorFactory;
        mStreamingComponentsFactory = streamingComponentsFactory;
    }

    public StreamingBitrateSelector newBitrateSelector(@Nonnull final ContentSessionContext context,
                                                       @Nonnull final StreamIndex streamIndex) {
        StreamingBitrateSelectionComponentSet components;

        // The selector gets the SmoothStreamingPlaybackConfig singleton, not the playbackConfig
        // passed to the public constructor; only the timeout and component factories see that one.
        ComponentizedStreamingBitrateSelector bitrateSelector = new ComponentizedStreamingBitrateSelector(
                mQualityConfig,
                mHeuristicConfig,
                SmoothStreamingPlaybackConfig.INSTANCE);

        // Always false here, so this selector never receives the DASH-specific component lists.
        components = newComponentSet(context, streamIndex, false);

        // The selector must be initialized with both components and a timeout selector before it
        // is returned; each call creates a new timeout selector bound to this stream.
        bitrateSelector.initialize(context, streamIndex, components,
                mFragmentTimeoutSelectorFactory.newTimeoutSelector(context, streamIndex));

        return bitrateSelector;
    }

    public StreamingBitrateSelectionComponentSet newBitrateSelectionComponentSet(
            @Nonnull final ContentSessionContext context,
            @Nonnull final StreamIndex streamIndex,
            final boolean isDash) {
        return newComponentSet(context, streamIndex, isDash);
    }

    private StreamingBitrateSelectionComponentSet newComponentSet(
            @Nonnull final ContentSessionContext context,
            @Nonnull final StreamIndex streamIndex,
            final boolean isDash) {
        final StreamingBitrateSelectionComponentSet smoothStreamingComponentSet;
        // STREAMING and LIVE_CACHE sessions get the streaming component sets; CONTENT_CACHE,
        // DOWNLOAD and PROGRESSIVE_PLAYBACK get the download sets; any other session type throws
        // IllegalStateException.
        switch (context.getSessionType()) {
            case STREAMING:
            case LIVE_CACHE:
                if (streamIndex.isVideo()) {
                    smoothStreamingComponentSet = mStreamingComponentsFactory.newVideoComponentSet(isDash);
                } else if (streamIndex.isAudio()) {
                    smoothStreamingComponentSet = mStreamingComponentsFactory.newAudioComponentSet(isDash);
                } else {
                    // Streams that are neither video nor audio, such as text, get the shared
                    // EMPTY_SET constant.
                    smoothStreamingComponentSet = StreamingBitrateSelectionComponentSet.EMPTY_SET;
                }
                break;
            case CONTENT_CACHE:
            case DOWNLOAD:
            case PROGRESSIVE_PLAYBACK:
                if (streamIndex.isVideo()) {
                    smoothStreamingComponentSet = mStreamingComponentsFactory.newDownloadVideoComponentSet(isDash);
                } else if (streamIndex.isAudio()) {
                    smoothStreamingComponentSet = mStreamingComponentsFactory.newDownloadAudioComponentSet(isDash);
                } else {
                    smoothStreamingComponentSet = StreamingBitrateSelectionComponentSet.EMPTY_SET;
                }
                break;
            default:
                throw new IllegalStateException(String.format("Unsupported session type %s for bitrate selection", context.getSessionType()));
        }
        // Every branch above assigns a value, so this check only trips if the component factory
        // itself returns null.
        Preconditions.checkNotNull(smoothStreamingComponentSet, "smoothStreamingComponentSet should not be null here, please check assignment logic above.");
        // Components read the session context when selecting, so the set is initialized here
        // before any caller can use it; EMPTY_SET is initialized again each time it is chosen.
        smoothStreamingComponentSet.initialize(context);

        return smoothStreamingComponentSet;
    }

}
