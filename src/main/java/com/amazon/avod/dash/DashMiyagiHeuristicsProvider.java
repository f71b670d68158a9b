/*
 * Chooses and builds the quality heuristics for one playback from a merged config. Each get call
 * waits for experiment initialization, records the content type on the process-wide
 * DeviceResources, merges the caller's overrides into the stored heuristics config, and then
 * returns either the Java short-buffer heuristics or the native heuristics. The chosen algorithm
 * and the live delay are written to DeviceResources before returning, as are the timeout and
 * review strategies on the Java path, so that shared object reflects the most recent get call.
 */
package com.amazon.avod.dash;

import com.amazon.avod.content.HeuristicsProvider;
import com.amazon.avod.content.dash.quality.heuristic.HeuristicAlgorithm;
import com.amazon.avod.content.dash.quality.heuristic.Heuristics;
import com.amazon.avod.content.dash.quality.heuristic.HeuristicsPlaybackConfig;
import com.amazon.avod.content.dash.quality.heuristic.shortbuffer.ShortBufferHeuristics;
import com.amazon.avod.dash.config.miyagi.HeuristicsConfig;
import com.amazon.avod.dash.config.miyagi.HeuristicsConfigStore;
import com.amazon.avod.dash.config.miyagi.SharedPreferencesHeuristicsConfigStore;
import com.amazon.avod.experiments.ExperimentManager;
import com.amazon.avod.media.framework.libraries.PlaybackNativeLibrariesLoader;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.playback.capability.DeviceResources;
import com.amazon.avod.throughput.BandwidthStats;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Implementation of {@link HeuristicsProvider} that is used to create Dash Miyagi Heuristics.
 */
public class DashMiyagiHeuristicsProvider implements HeuristicsProvider {

    /**
     * Handed only to the native heuristics built in the else branch of get.
     */
    private final PlaybackNativeLibrariesLoader mPlaybackNativeLibrariesLoader;
    private final HeuristicsConfigStore mHeuristicsConfigStore;
    private final DeviceResources mDeviceResources;

    public DashMiyagiHeuristicsProvider(@Nonnull final PlaybackNativeLibrariesLoader playbackNativeLibrariesLoader) {
        mPlaybackNativeLibrariesLoader = Preconditions.checkNotNull(playbackNativeLibrariesLoader,
                "playbackNativeLibrariesLoader");
        // Both collaborators are process-wide singletons fetched once here; this provider reads
        // and writes them but does not create them.
        mHeuristicsConfigStore = SharedPreferencesHeuristicsConfigStore.getInstance();
        mDeviceResources = DeviceResources.getInstance();
    }

    /**
     * @param contentType             the {@link ContentType} for which heuristics is being created.
     * @param playbackSettingOverride heuristics settings to be merged over the currently configured heuristics.
     */
    @Override
    public Heuristics get(@Nonnull final ContentType contentType, @Nonnull final Map<String, String> playbackSettingOverride) {
        // Blocks, ignoring interrupts, until experiment initialization ends, so every config read
        // below happens after it.
        ExperimentManager.getInstance().waitOnInitializationUninterruptibly();
        mDeviceResources.setContentType(contentType);

        // A null override map fails here with a NullPointerException before any merge takes place.
        final HeuristicsConfig heuristicsConfig =
                mHeuristicsConfigStore.createMergedHeuristicsConfig(Preconditions.checkNotNull(playbackSettingOverride,
                        "playbackSettingOverrides"));

        final HeuristicsPlaybackConfig heuristicsPlaybackConfig = heuristicsConfig.getHeuristicsPlaybackConfig();
        // Without a playback config the live delay becomes 0 seconds and the algorithm name below
        // becomes null, which leaves the choice to lookupHeuristicAlgorithm with only the live
        // flag.
        final int delayBehindLiveHeadSeconds = heuristicsPlaybackConfig != null ? heuristicsPlaybackConfig.getDelayBehindLiveHeadSeconds() : 0;

        mDeviceResources.setDelayBehindLiveHeadInSeconds(delayBehindLiveHeadSeconds);

        final String heuristicAlgorithm =
                heuristicsPlaybackConfig != null ? heuristicsPlaybackConfig.getHeuristicAlgorithm(ContentType.isLive(contentType)) : null;

        // Java SBH needs both bandwidth stats support and a lookup result of LEGACY_SBH. When
        // stats are unsupported, a config naming LEGACY_SBH still takes the else branch, which
        // records LEGACY_SBH on DeviceResources but returns the native heuristics.
        if (BandwidthStats.isSupported() && HeuristicAlgorithm.Companion.lookupHeuristicAlgorithm(heuristicAlgorithm, ContentType.isLive(contentType)) == HeuristicAlgorithm.LEGACY_SBH) {
            // if short buffer heuristics is selected, we use the java version
            DLog.logf("HeuristicAlgorithm - selecting Java SBH");
            final HeuristicAlgorithm algorithm = HeuristicAlgorithm.LEGACY_SBH;
            mDeviceResources.setHeuristicAlgorithm(algorithm);
            // Timeout and review strategies are recorded only on this branch; the native branch
            // leaves whatever values DeviceResources already held.
            mDeviceResources.setTimeoutStrategy(
                    heuristicsConfig.getShortBufferHeuristicsConfig().getTimeoutCalculationStrategy());
            mDeviceResources.setReviewProgressStrategy(
                    heuristicsConfig.getShortBufferHeuristicsConfig().getReviewDownloadProgressStrategy());
            return new ShortBufferHeuristics(heuristicsConfig.getDownloadConfig(),
                    heuristicsConfig.getHeuristicsPlaybackConfig(), heuristicsConfig.getQoeConfig(),
                    heuristicsConfig.getHeuristicsSettingsId());
        } else {
            mDeviceResources.setHeuristicAlgorithm(
                    HeuristicAlgorithm.Companion.lookupHeuristicAlgorithm(heuristicAlgorithm, ContentType.isLive(contentType)));
            // The native heuristics receives the whole merged config rather than the individual
            // sub-configs passed to the Java version.
            return new DashHeuristicsJni(mPlaybackNativeLibrariesLoader, heuristicsConfig);
        }
    }
}
