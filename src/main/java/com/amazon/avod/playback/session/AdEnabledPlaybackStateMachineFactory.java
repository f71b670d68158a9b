package com.amazon.avod.playback.session;

import android.content.Context;

import com.amazon.avod.media.ads.AdvertisingIdCollector;
import com.amazon.avod.media.ads.internal.AdBreakSelector;
import com.amazon.avod.media.ads.internal.AdEnabledVideoPlayer;
import com.amazon.avod.media.ads.internal.AdPlanFactory;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachine;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;
import com.amazon.avod.media.ads.internal.AdUriProxy;
import com.amazon.avod.media.ads.internal.adplaybackstatemachine.AdEnabledPlaybackStateMachine;
import com.amazon.avod.media.ads.internal.config.AdsConfig;
import com.amazon.avod.media.diagnostics.DiagnosticsOverlayToggler;
import com.amazon.avod.media.framework.volume.VolumeManager;
import com.amazon.avod.media.playback.VideoPresentation;
import com.google.common.base.Preconditions;

import java.util.concurrent.ExecutorService;

import javax.annotation.Nonnull;

/**
 * Builds the ad-enabled state machines for playback. Each argument is checked for null before
 * construction, and checks run in the order written, so only the first null argument is reported.
 * Its NullPointerException message names that argument, except that diagnosticsOverlayToggler is
 * reported as "diagnosticsToggler".
 */
public class AdEnabledPlaybackStateMachineFactory {

    /**
     * Creates a new PLSM-based ad-enabled state machine.
     *
     * @param executor The {@code ExecutorService} used by this state machine.
     * @param planFactory Creates an {@code AdPlan}
     * @param uriProxy The ad segment URI proxy implementation.
     * @param volumeManager Manages the global volume level.
     * @param advertisingIdCollector The AdvertisingIdCollector to collect targetedAdvertisingId information for.
     * @param diagnosticsOverlayToggler Used to notify listeners of diagnostic configuration changes.
     * @param context Android context
     * @param primaryVideoPresentation VideoPresentation object
     * @param offerType offer type
     * @param adEnabledVideoPlayer must not be null.
     * @param playbackSession current playbackSession for this ad enabled state machine
     * @return the state machine to be used during ad-enabled playback
     *
     * @see {@link #newDAGBasedAdEnabledStateMachine(AdPlaybackStateMachineContext, VolumeManager, AdvertisingIdCollector, DiagnosticsOverlayToggler, PlaybackSession, AdEnabledVideoPlayer)}
     */
    @Deprecated
    public AdPlaybackStateMachine newPLSMBasedAdEnabledStateMachine(
            @Nonnull final ExecutorService executor,
            @Nonnull final AdPlanFactory planFactory,
            @Nonnull final AdUriProxy uriProxy,
            @Nonnull final VolumeManager volumeManager,
            @Nonnull final AdvertisingIdCollector advertisingIdCollector,
            @Nonnull final DiagnosticsOverlayToggler diagnosticsOverlayToggler,
            @Nonnull final Context context,
            @Nonnull final VideoPresentation primaryVideoPresentation,
            @Nonnull final String offerType,
            @Nonnull final AdEnabledVideoPlayer adEnabledVideoPlayer,
            @Nonnull final PlaybackSession playbackSession) {
        // The fully qualified name is required because the imported AdEnabledPlaybackStateMachine
        // is a different class from the adplaybackstatemachine package.
        return new com.amazon.avod.media.ads.internal.state.AdEnabledPlaybackStateMachine(
                Preconditions.checkNotNull(executor, "executor"),
                Preconditions.checkNotNull(planFactory, "planFactory"),
                Preconditions.checkNotNull(uriProxy, "uriProxy"),
                Preconditions.checkNotNull(volumeManager, "volumeManager"),
                Preconditions.checkNotNull(advertisingIdCollector, "advertisingIdCollector"),
                Preconditions.checkNotNull(diagnosticsOverlayToggler, "diagnosticsToggler"),
                Preconditions.checkNotNull(context, "context"),
                Preconditions.checkNotNull(primaryVideoPresentation, "primaryVideoPresentation"),
                Preconditions.checkNotNull(offerType, "offerType"),
                Preconditions.checkNotNull(adEnabledVideoPlayer, "adEnabledVideoPlayer"),
                Preconditions.checkNotNull(playbackSession, "playbackSession"));
    }

    /**
     * Creates a new DAG-based ad-enabled state machine.
     *
     * @param context The {@code AdPlaybackStateMachineContext} that captures all static components for the state machine.
     * @param volumeManager Manages the global volume level.
     * @param advertisingIdCollector The AdvertisingIdCollector to collect targetedAdvertisingId information for.
     * @param diagnosticsOverlayToggler Used to notify listeners of diagnostic configuration changes.
     * @param playbackSession current playbackSession for this ad enabled state machine
     * @param adEnabledVideoPlayer must not be null.
     *
     * @return the state machine to be used during ad-enabled playback
     */
    @Nonnull
    public AdPlaybackStateMachine newDAGBasedAdEnabledStateMachine(@Nonnull final AdPlaybackStateMachineContext context,
                                                                   @Nonnull final VolumeManager volumeManager,
                                                                   @Nonnull final AdvertisingIdCollector advertisingIdCollector,
                                                                   @Nonnull final DiagnosticsOverlayToggler diagnosticsOverlayToggler,
                                                                   @Nonnull final PlaybackSession playbackSession,
                                                                   @Nonnull final AdEnabledVideoPlayer adEnabledVideoPlayer) {
        // Each machine gets its own new AdBreakSelector but shares the AdsConfig singleton. The
        // constructor takes advertisingIdCollector before context, so when both are null,
        // advertisingIdCollector is the one reported.
        return new AdEnabledPlaybackStateMachine(
                Preconditions.checkNotNull(advertisingIdCollector, "advertisingIdCollector"),
                Preconditions.checkNotNull(context, "context"),
                new AdBreakSelector(),
                Preconditions.checkNotNull(volumeManager, "volumeManager"),
                AdsConfig.getInstance(),
                Preconditions.checkNotNull(diagnosticsOverlayToggler, "diagnosticsToggler"),
                Preconditions.checkNotNull(playbackSession, "playbackSession"),
                Preconditions.checkNotNull(adEnabledVideoPlayer, "adEnabledVideoPlayer")
        );
    }
}
