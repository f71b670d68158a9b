/*
 * Prepares the next unplayed clip of the context's current break. Enter picks that clip and tries
 * to build its presentation. On success it stores the clip as current, reports AdClipBegin,
 * switches diagnostics to the clip, announces the clip's player and fires a PrepareClipTrigger. If
 * there is no clip or no presentation, it fires NO_MORE_ADS. Exit reverses this for the stored
 * clip and reports how the clip ended, then releases the presentation, marks the clip played and
 * clears it.
 */
package com.amazon.avod.media.ads.internal.state;

import com.amazon.avod.event.AdEventTransport;
import com.amazon.avod.fsm.SimpleTrigger;
import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.ads.AdClipVideoPlayerSetEvent;
import com.amazon.avod.media.ads.AdClipVideoPlayerUnsetEvent;
import com.amazon.avod.media.ads.internal.AdManagerBasedAdClip;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;
import com.amazon.avod.media.diagnostics.DiagnosticsController;
import com.amazon.avod.media.diagnostics.DiagnosticsOverlayToggler;
import com.amazon.avod.media.playback.reporting.aloysius.PlaybackMediaEventReporters;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggerType;
import com.amazon.avod.media.playback.state.trigger.StandardPlayerTriggerType;
import com.amazon.avod.qos.metrics.MetricsBuilder;
import com.amazon.avod.util.CastUtils;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Represents having arrived at a particular AdClip within an AdBreak
 * @see AdBreak
 * @see AdClip
 */
public class AdClipState extends AdEnabledPlaybackState {

    private final DiagnosticsOverlayToggler mDiagnosticsToggler;
    @Nonnull
    private final AdEventTransport mAdEventTransport;
    private final PlaybackMediaEventReporters mPlaybackMediaEventReporters;


    public AdClipState(final AdPlaybackStateMachineContext context,
            final DiagnosticsOverlayToggler diagnosticsToggler,
            @Nonnull final AdEventTransport adEventTransport,
            @Nonnull final PlaybackMediaEventReporters playbackMediaEventReporters) {
        super(AdEnabledPlayerStateType.AD_CLIP, context);
        mDiagnosticsToggler = diagnosticsToggler;
        mAdEventTransport = Preconditions.checkNotNull(adEventTransport, "adEventTransport");
        mPlaybackMediaEventReporters = Preconditions.checkNotNull(playbackMediaEventReporters,
                "playbackMediaEventReporters");
    }

    @Override
    public void enter(final Trigger<PlayerTriggerType> triggeredBy) {
        
        // A current break must be set in the context; a null break throws NullPointerException
        // here. A result of null means no unplayed clip remains.
        AdManagerBasedAdClip currentAdClip = CastUtils.castTo(getContext().getCurrentAdBreak().findNextUnplayedClip(),
                AdManagerBasedAdClip.class);

        if (currentAdClip == null) {
            doTrigger(new SimpleTrigger<>(AdEnabledPlayerTriggerType.NO_MORE_ADS));
            return;
        }

        boolean isPresentationCreated = false;
        // Any exception leaves the flag false, so a clip whose presentation fails is handled like
        // the end of the break: NO_MORE_ADS fires, the clip is not stored and not marked played.
        try {
            // failures while creating the presentation are logged and treated as no presentation
            isPresentationCreated = currentAdClip.createPresentation(
                    getContext().getPrimaryEventReporter().getUserWatchSessionId(),
                    getContext().getPlaybackSessionContext().getContentSession().getConsumptionId(),
                    mPlaybackMediaEventReporters);
        } catch (Exception exception) {
            DLog.exceptionf(exception, "Error creating presentation for clip.");
        }

        // if we were able to create presentation attach it to the clip
        if (isPresentationCreated) {
            // Stored before PrepareClipTrigger so that later handling and exit can find it; exit
            // does nothing unless a clip is stored.
            getContext().setCurrentAdClip(currentAdClip);

            MetricsBuilder builder = constructMetricsBuilder(currentAdClip).eventSubtype("AdClipBegin");
            getContext().getPrimaryEventReporter().reportMetric(builder);

            final DiagnosticsController primaryDiagnosticsController =
                    getContext().getPrimaryDiagnosticsController();
            final DiagnosticsController diagnosticsController =
                    currentAdClip.getPresentation().getDiagnosticsController();
            // Switches diagnostics from the primary controller to the clip's own; exit calls
            // toggle with the two controllers reversed.
            mDiagnosticsToggler.toggle(primaryDiagnosticsController, diagnosticsController);

            mAdEventTransport.postEvent(new AdClipVideoPlayerSetEvent(currentAdClip.getPlayer()));

            // fire a Prepared event
            doTrigger(new PrepareClipTrigger(currentAdClip));
        } else {
            // must mean we are out of ads, catch it here, no need to error out
            doTrigger(AdEnabledPlayerTriggers.NO_MORE_ADS);
        }
    }

    @Override
    public void exit(final Trigger<PlayerTriggerType> triggeredBy) {
        // Null when enter found no clip or could not create its presentation, so exit then does
        // nothing.
        AdManagerBasedAdClip currentAdClip = getContext().getCurrentAdClip();

        if (currentAdClip != null) {
            final DiagnosticsController primaryDiagnosticsController =
                    getContext().getPrimaryDiagnosticsController();
            final DiagnosticsController diagnosticsController =
                    currentAdClip.getPresentation().getDiagnosticsController();
            mDiagnosticsToggler.toggle(diagnosticsController, primaryDiagnosticsController);

            mAdEventTransport.postEvent(new AdClipVideoPlayerUnsetEvent(currentAdClip.getPlayer()));

            // A null trigger skips the ending events, but the end metric, release and played flag
            // below still happen.
            if (triggeredBy != null) {
                // report how this ad clip ended
                if (triggeredBy.getType() == StandardPlayerTriggerType.COMPLETED) {
                    // COMPLETED sends a complete event and SHUTDOWN sends a close event;
                    // AD_CLIP_ERROR and any other trigger type send neither.
                    currentAdClip.sendCompleteEvent(getContext().getOfferType());
                } else if (triggeredBy.getType() == StandardPlayerTriggerType.SHUTDOWN) {
                    // ad's video player closed (stopped playback)
                    currentAdClip.sendCloseEvent(getContext().getOfferType());
                } else if (triggeredBy.getType() == AdEnabledPlayerTriggerType.AD_CLIP_ERROR) {
                    // nothing is reported for clip errors
                }
            }
            
            MetricsBuilder builder = constructMetricsBuilder(currentAdClip).eventSubtype("AdClipEnd");
            getContext().getPrimaryEventReporter().reportMetric(builder);
            // The presentation is released only after its diagnostics controller and player have
            // been handed back above.
            currentAdClip.releasePresentation();
            currentAdClip.setPlayed(true);
            // Clearing the clip last leaves the context with no current clip, so a repeated exit
            // skips all of this.
            getContext().setCurrentAdClip(null);
        }
    }

    /**
     * Gives the common base for the begin and end metrics, the clip's ad id with event type
     * AdEvent; callers add the subtype.
     */
    private MetricsBuilder constructMetricsBuilder(AdManagerBasedAdClip clip) {
        return new MetricsBuilder()
                .adId(clip.getAdId())
                .eventType("AdEvent");
    }
}
