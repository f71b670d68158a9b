/*
 * Builds ordered lists of bitrate selection components for video and audio, for streaming and
 * download sessions, with and without DASH, then wraps each list in a
 * StreamingBitrateSelectionComponentSet. A video ABR override other than HEURISTIC in the session
 * config replaces the whole video list with a single override picker. The audio override is read
 * only when building DASH streaming audio. Before wrapping, newComponentSet drops every component
 * whose simple class name is on the heuristic config's blacklist. Each build creates new component
 * instances; the shared collaborators are the stored configs, clamper factory, content store,
 * device capability and the high-frame-rate holder.
 */
package com.amazon.avod.content.smoothstream.quality;

import com.amazon.avod.content.ContentSessionConfiguration;
import com.amazon.avod.content.ContentSessionConfiguration.ABRMode;
import com.amazon.avod.content.config.LiveStreamingPlaybackConfig;
import com.amazon.avod.content.config.SmoothStreamingHeuristicConfig;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.smoothstream.quality.defaults.DefaultQualityConfiguration;
import com.amazon.avod.content.smoothstream.quality.override.HighestQualityPicker;
import com.amazon.avod.content.smoothstream.quality.override.LowestHighestQualityPicker;
import com.amazon.avod.content.smoothstream.quality.override.LowestQualityPicker;
import com.amazon.avod.content.smoothstream.quality.override.OscillatingAudioQualityPicker;
import com.amazon.avod.content.smoothstream.quality.override.OscillatingQualityPicker;
import com.amazon.avod.content.smoothstream.quality.override.OverrideQualityPickerBase;
import com.amazon.avod.content.smoothstream.quality.override.RandomQualityPicker;
import com.amazon.avod.content.smoothstream.quality.override.UserControlledQualityPicker;
import com.amazon.avod.content.smoothstream.storage.SmoothStreamingContentStore;
import com.amazon.avod.media.framework.network.NetworkHistoryManager;
import com.amazon.avod.media.playback.internal.config.MediaQualityConfig;
import com.amazon.avod.playback.capability.DeviceCapability;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;

public class ConfigurableStreamingBitrateSelectionComponentFactory implements StreamingBitrateSelectionComponentFactory {
    private final DefaultQualityConfiguration mQualityConfig;
    private final SmoothStreamingHeuristicConfig mHeuristicConfig;
    private final SmoothStreamingPlaybackConfig mPlaybackConfig;
    private final NetworkHistoryManager mNetworkHistoryManager;
    private final MediaQualityConfig mMediaQualityConfig;
    private final QualityLevelClamperFactory mClamperFactory;
    private final SmoothStreamingContentStore mContentStore;
    private final DeviceCapability mDeviceCapability;
    private final ContentSessionConfiguration mSessionConfig;
    /**
     * The public constructor supplies the HighFrameRateQualityHolder singleton; the test
     * constructor accepts any implementation.
     */
    private final HighFrameRateQualityHolderInterface mHighFrameRateQualityHolder;

    public ConfigurableStreamingBitrateSelectionComponentFactory(@Nonnull final DefaultQualityConfiguration qualityConfig,
                                                                 @Nonnull final SmoothStreamingHeuristicConfig heuristicConfig,
                                                                 @Nonnull final SmoothStreamingPlaybackConfig playbackConfig,
                                                                 @Nonnull final NetworkHistoryManager networkHistoryManager,
                                                                 @Nonnull final MediaQualityConfig mediaQualityConfig,
                                                                 @Nonnull final SmoothStreamingContentStore contentStore,
                                                                 @Nonnull final DeviceCapability deviceCapability,
                                                                 @Nonnull final ContentSessionConfiguration sessionConfig) {
        // Builds one QualityLevelClamperFactory from the session config, which every clamp-using
        // component from this factory then shares.
        this(qualityConfig,
             heuristicConfig,
             playbackConfig,
             networkHistoryManager,
             mediaQualityConfig,
             new QualityLevelClamperFactory(sessionConfig),
             contentStore,
             deviceCapability,
             sessionConfig,
             HighFrameRateQualityHolder.INSTANCE);
    }

    /**
     * Lets tests inject a clamper factory and holder; like the public path, every argument is
     * null-checked.
     */
    @VisibleForTesting
    ConfigurableStreamingBitrateSelectionComponentFactory(@Nonnull final DefaultQualityConfiguration qualityConfig,
                                                          @Nonnull final SmoothStreamingHeuristicConfig heuristicConfig,
                                                          @Nonnull final SmoothStreamingPlaybackConfig playbackConfig,
                                                          @Nonnull final NetworkHistoryManager networkHistoryManager,
                                                          @Nonnull final MediaQualityConfig mediaQualityConfig,
                                                          @Nonnull final QualityLevelClamperFactory clamperFactory,
                                                          @Nonnull final SmoothStreamingContentStore contentStore,
                                                          @Nonnull final DeviceCapability deviceCapability,
                                                          @Nonnull final ContentSessionConfiguration sessionConfig,
                                                          @Nonnull HighFrameRateQualityHolderInterface highFrameRateQualityHolder) {
        mQualityConfig = Preconditions.checkNotNull(qualityConfig, "qualityConfig");
        mHeuristicConfig = Preconditions.checkNotNull(heuristicConfig, "heuristicConfig");
        mPlaybackConfig = Preconditions.checkNotNull(playbackConfig, "playbackConfig");
        mNetworkHistoryManager = Preconditions.checkNotNull(networkHistoryManager, "networkHistoryManager");
        mMediaQualityConfig = Preconditions.checkNotNull(mediaQualityConfig, "mediaQualityConfig");
        mClamperFactory = Preconditions.checkNotNull(clamperFactory, "clamperFactory");
        mContentStore = Preconditions.checkNotNull(contentStore, "contentStore");
        mDeviceCapability = Preconditions.checkNotNull(deviceCapability, "deviceCapability");
        mSessionConfig = Preconditions.checkNotNull(sessionConfig, "sessionConfiguration");
        mHighFrameRateQualityHolder = Preconditions.checkNotNull(highFrameRateQualityHolder, "highFrameRateQualityHolder");
    }

    @Override
    public StreamingBitrateSelectionComponentSet newVideoComponentSet(final boolean isDash) {
        final List<StreamingBitrateSelectionComponent> componentSet;
        // An absent override counts as HEURISTIC, so unconfigured sessions get the default lists.
        final ABRMode overrideVideoAbrMode = mSessionConfig.getOverrideVideoAbrMode().or(ABRMode.HEURISTIC);
        // If the override is any value other than HEURISTIC, it takes precedent over all other components (and configurations)
        if (overrideVideoAbrMode != ABRMode.HEURISTIC) {
            // The override branch ignores isDash, so DASH and non-DASH streams get the same single
            // picker.
            componentSet = getOverrideVideoComponents(overrideVideoAbrMode);
        } else if (isDash) {
            componentSet = getDefaultDashVideoComponents();
        } else {
            componentSet = getDefaultVideoComponents();
        }
        return newComponentSet(componentSet);
    }

    @Override
    public StreamingBitrateSelectionComponentSet newAudioComponentSet(final boolean isDash) {
        final List<StreamingBitrateSelectionComponent> componentSet;
        // No override is consulted here; only the DASH path below reads the audio override.
        if (isDash) {
            componentSet = getDefaultDashAudioComponents();
        } else {
            componentSet = getDefaultAudioComponents();
        }
        return newComponentSet(componentSet);
    }

    @Override
    public StreamingBitrateSelectionComponentSet newDownloadVideoComponentSet(final boolean isDash) {
        final List<StreamingBitrateSelectionComponent> componentSet;
        // Mirrors the streaming video path: an override replaces the download lists as well.
        final ABRMode overrideVideoAbrMode = mSessionConfig.getOverrideVideoAbrMode().or(ABRMode.HEURISTIC);
        // If the override is any value other than HEURISTIC, it takes precedent over all other components (and configurations)
        if (overrideVideoAbrMode != ABRMode.HEURISTIC) {
            componentSet = getOverrideVideoComponents(overrideVideoAbrMode);
        } else if (isDash) {
            componentSet = getDefaultDashDownloadVideoComponents();
        } else {
            componentSet = getDefaultDownloadVideoComponents();
        }
        return newComponentSet(componentSet);
    }

    @Override
    public StreamingBitrateSelectionComponentSet newDownloadAudioComponentSet(final boolean isDash) {
        final List<StreamingBitrateSelectionComponent> componentSet;
        if (isDash) {
            componentSet = getDefaultDashDownloadAudioComponents();
        } else {
            componentSet = getDefaultDownloadAudioComponents();
        }
        return newComponentSet(componentSet);
    }
    /**
     * Removes blacklisted components in place through the iterator, which works because every list
     * passed in is a new ArrayList from the builders below. Matching uses the simple class name
     * only, so one blacklist entry drops each component of that name, and the survivors keep their
     * order; if all are removed, an empty set is still returned.
     */
    private StreamingBitrateSelectionComponentSet newComponentSet(final List<StreamingBitrateSelectionComponent> components) {
        final Iterator<StreamingBitrateSelectionComponent> iterator = components.iterator();
        while (iterator.hasNext()) {
            final StreamingBitrateSelectionComponent component = iterator.next();
            final String componentClass = component.getClass().getSimpleName();
            if (mHeuristicConfig.getBlacklistedComponentClassNames().contains(componentClass)) {
                DLog.logf("Not using bitrate selection component of class %s because is it blacklisted. Blacklist: %s",
                        componentClass, mHeuristicConfig.getBlacklistedComponentClassNames());
                iterator.remove();
            }
        }
        return new StreamingBitrateSelectionComponentSet(components);
    }

    /**
     * Maps each override mode to one picker sharing the clamper factory; the interval-driven modes
     * also take the configured override interval.
     */
    private List<StreamingBitrateSelectionComponent> getOverrideVideoComponents(final ABRMode overrideVideoAbrMode) {
        final OverrideQualityPickerBase overrideComponent;
        switch (overrideVideoAbrMode) {
            case LOWESTHIGHEST:
                overrideComponent = new LowestHighestQualityPicker(mClamperFactory, mSessionConfig.getOverrideVideoAbrInterval());
                break;
            case RANDOM:
                overrideComponent = new RandomQualityPicker(mClamperFactory, mSessionConfig.getOverrideVideoAbrInterval());
                break;
            case ZIGZAG:
                overrideComponent = new OscillatingQualityPicker(mClamperFactory, mSessionConfig.getOverrideVideoAbrInterval());
                break;
            case HIGHEST:
                overrideComponent = new HighestQualityPicker(mClamperFactory);
                break;
            case LOWEST:
                overrideComponent = new LowestQualityPicker(mClamperFactory);
                break;
            case USER_SELECTED:
                // USER_SELECTED requires a user quality selector in the session config; calling
                // get on an absent Guava Optional throws IllegalStateException.
                overrideComponent = new UserControlledQualityPicker(mClamperFactory, mSessionConfig.getUserQualityLevelSelector().get());
                break;
            default:
                // HEURISTIC never reaches here because callers filter it out, so this catches
                // modes with no picker, such as the audio-only legacy mode.
                throw new IllegalStateException("Unrecognized ABR Mode: " + overrideVideoAbrMode);
        }

        // A single-element list, so no default component runs alongside the override.
        final List<StreamingBitrateSelectionComponent> components = Lists.newArrayListWithCapacity(1);
        components.add(overrideComponent);
        return components;
    }

    private List<StreamingBitrateSelectionComponent> getDefaultAudioComponents() {
        final List<StreamingBitrateSelectionComponent> components = Lists.newArrayListWithCapacity(1);

        components.add(new FixedBitrateSelectionComponent(mQualityConfig));
        return components;
    }

    private List<StreamingBitrateSelectionComponent> getDefaultDashAudioComponents() {
        // An absent audio override falls back to the legacy fixed-bitrate mode.
        final ABRMode overrideAudioAbrMode = mSessionConfig.getOverrideAudioAbrMode().or(ABRMode.LEGACY_FIXED_AUDIO_BIRATE);
        final List<StreamingBitrateSelectionComponent> components = Lists.newArrayList();

        switch (overrideAudioAbrMode) {
            case ZIGZAG:
                components.add(new OscillatingAudioQualityPicker());
                break;
            case LEGACY_FIXED_AUDIO_BIRATE:
                // Returns the non-DASH audio list directly; the list allocated above is discarded.
                return getDefaultAudioComponents();
            default:
                // Any other mode, including HEURISTIC, throws for DASH streaming audio.
                throw new IllegalStateException("Unrecognized Audio ABR Mode: " + overrideAudioAbrMode);
        }
        return components;
    }

    private List<StreamingBitrateSelectionComponent> getDefaultVideoComponents() {
        // Non-DASH streaming video runs the full heuristic chain, from downshift, low-buffer and
        // panic handling through caps for quality, device capability, playback performance and
        // high frame rate, in the order the set receives them.
        List<StreamingBitrateSelectionComponent> components = Lists.newArrayListWithCapacity(11);
        components.add(new DownshiftBitrateSelectionComponent(mHeuristicConfig));
        components.add(new LowBufferBitrateSelectionComponent(mHeuristicConfig, mPlaybackConfig, mNetworkHistoryManager));
        components.add(new PanicModeBitrateSelectionComponent(mHeuristicConfig));
        components.add(new StabilizingBitrateSelectionComponent(mHeuristicConfig));
        components.add(new ControlledHDBitrateSelectionComponent(mHeuristicConfig));
        components.add(new RetryBitrateSelectionComponent(mHeuristicConfig));
        components.add(new MinimalizingBitrateSelectionComponent(mHeuristicConfig));
        components.add(new CappedQualityBitrateSelectionComponent(mMediaQualityConfig));
        components.add(new RuntimeDeviceCapabilityBitrateSelectionComponent(mClamperFactory, mDeviceCapability));
        components.add(new DeviceCapabilityBitrateSelectionComponent(mClamperFactory));
        components.add(new PlaybackPerformanceBitrateSelectionComponent());
        components.add(new HighFrameRateCappedQualitySelectionComponent(mHighFrameRateQualityHolder));
        return components;
    }

    /**
     * DASH streaming video leaves out the heuristic-tuning components and keeps only the capping
     * and capability components, adding a live-streaming cap driven by the
     * LiveStreamingPlaybackConfig singleton.
     */
    private List<StreamingBitrateSelectionComponent> getDefaultDashVideoComponents() {
        List<StreamingBitrateSelectionComponent> components = Lists.newArrayListWithCapacity(5);
        components.add(new CappedQualityBitrateSelectionComponent(mMediaQualityConfig));
        components.add(new LiveStreamingCappedQualityBitrateSelectionComponent(mMediaQualityConfig, LiveStreamingPlaybackConfig.getInstance()));
        components.add(new RuntimeDeviceCapabilityBitrateSelectionComponent(mClamperFactory, mDeviceCapability));
        components.add(new DeviceCapabilityBitrateSelectionComponent(mClamperFactory));
        components.add(new PlaybackPerformanceBitrateSelectionComponent());
        components.add(new HighFrameRateCappedQualitySelectionComponent(mHighFrameRateQualityHolder));

        return components;
    }

    /**
     * Download audio uses the fixed bitrate, followed by a component that consults the content
     * store for the bitrate of an earlier session.
     */
    private List<StreamingBitrateSelectionComponent> getDefaultDownloadAudioComponents() {
        final List<StreamingBitrateSelectionComponent> components = Lists.newArrayListWithCapacity(2);

        components.add(new FixedBitrateSelectionComponent(mQualityConfig));
        components.add(new PreviousSessionBitrateSelectionComponent(mContentStore));
        return components;
    }

    /**
     * DASH and non-DASH downloads share the same audio list.
     */
    private List<StreamingBitrateSelectionComponent> getDefaultDashDownloadAudioComponents() {
        return getDefaultDownloadAudioComponents();
    }

    /**
     * Download video extends the audio list with the runtime device capability check, and has no
     * network-driven heuristics.
     */
    private List<StreamingBitrateSelectionComponent> getDefaultDownloadVideoComponents() {
        final List<StreamingBitrateSelectionComponent> components = Lists.newArrayListWithCapacity(3);

        components.add(new FixedBitrateSelectionComponent(mQualityConfig));
        components.add(new PreviousSessionBitrateSelectionComponent(mContentStore));
        components.add(new RuntimeDeviceCapabilityBitrateSelectionComponent(mClamperFactory, mDeviceCapability));
        return components;
    }

    /**
     * DASH and non-DASH downloads share the same video list.
     */
    private List<StreamingBitrateSelectionComponent> getDefaultDashDownloadVideoComponents() {
        return getDefaultDownloadVideoComponents();
    }
}
