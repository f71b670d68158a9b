/*
 * Handles entry into and exit from an ad break, driven by an AdBreakTrigger. On enter it resets
 * the break's buffer accounting, moves the main video player to the background and unpauses cyclic
 * reporting. A break with clips then pauses the primary player, is stored in the shared context,
 * sends its break-start and begin metric, and fires PLAY_AD. A break with no clips fires
 * NO_MORE_ADS. Exit reverses this: it sends the break end, marks each clip of the stored break
 * played, reports an end metric, clears the break, restores the primary player and pauses cyclic
 * reporting again.
 */
package com.amazon.avod.media.ads.internal.state;

import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.ads.AdBreak;
import com.amazon.avod.media.ads.AdClip;
import com.amazon.avod.media.ads.internal.AdManagerBasedAdClip;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;
import com.amazon.avod.media.ads.internal.config.AdsConfig;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusPlaybackReporter;
import com.amazon.avod.media.playback.reporting.aloysius.PlaybackMediaEventReporters;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggerType;
import com.amazon.avod.playback.event.playback.AdPlaybackCompletedEvent;
import com.amazon.avod.playback.event.playback.AdPlaybackPlayingEvent;
import com.amazon.avod.playback.event.playback.AdPlaybackStartedEvent;
import com.amazon.avod.playback.event.playback.AdPlaybackStoppedEvent;
import com.amazon.avod.util.CastUtils;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Represents having arrived at an Ad Break (a contiguous set of ad clips begins anew)
 * @see AdBreak
 * @see AdClip
 */
public class AdBreakState extends AdEnabledPlaybackState {

    private final AdsConfig mAdsConfig;
    private final AloysiusPlaybackReporter mAloysiusPlaybackReporter;
    private final PlaybackEventTransport mPlaybackEventTransport;

    /**
     * Takes the config from the shared AdsConfig instance; the package-private constructor below
     * lets a caller pass its own config instead.
     */
    public AdBreakState(final AdPlaybackStateMachineContext context,
            @Nonnull final PlaybackEventTransport playbackEventTransport,
            @Nonnull final PlaybackMediaEventReporters playbackMediaEventReporters) {
        this(context, playbackEventTransport, AdsConfig.getInstance(), playbackMediaEventReporters);
    }

    AdBreakState(final AdPlaybackStateMachineContext context,
            @Nonnull final PlaybackEventTransport playbackEventTransport,
            @Nonnull final AdsConfig adsConfig,
            @Nonnull final PlaybackMediaEventReporters playbackMediaEventReporters) {
        super(AdEnabledPlayerStateType.AD_BREAK, context);

        // A null transport, config or reporters bundle fails here with a NullPointerException
        // naming the argument; only the playback reporter is kept from the bundle.
        mPlaybackEventTransport = Preconditions.checkNotNull(playbackEventTransport, "playbackEventTransport");
        mAdsConfig = Preconditions.checkNotNull(adsConfig, "adsConfig");
        mAloysiusPlaybackReporter = Preconditions
                .checkNotNull(playbackMediaEventReporters, "playbackMediaEventReporters").getPlaybackReporter();
    }

    @Override
    public void enter(final Trigger<PlayerTriggerType> triggeredBy) {
        final AdBreakTrigger adBreakTrigger = CastUtils.castTo(triggeredBy, AdBreakTrigger.class);
        // If the cast yields null, this throws IllegalArgumentException, so enter proceeds only
        // for break triggers.
        Preconditions.checkArgument(adBreakTrigger != null, "only AdBreakTrigger triggers are handled.");

        // reset ad break buffer context on entering a new ad break
        getContext().getAdBreakBufferContext().reset();
        // Set before the empty-clip check, so it happens in both branches; exit always sets it
        // back to false.
        getContext().getPrimaryPlayer().getPlaybackExperienceController().setVideoPlayerInBackground(true);

        // Unpause cyclic reporting
        getContext().getStateMachine().setCyclicReportingPaused(false);

        final AdBreak adBreak = adBreakTrigger.getBreak();
        // For an empty break the break is never stored in the context and the primary player is
        // not paused, so exit sends no break end for it.
        if (!adBreak.getClips().isEmpty()) {
            getContext().getPrimaryPlayer().pause();

            // Stored before PLAY_AD is fired because AdClipState.enter reads getCurrentAdBreak()
            // and calls findNextUnplayedClip on it, which would fail on a null break.
            getContext().setCurrentAdBreak(adBreak);

            // fire an AdBreakStart event
            adBreak.sendAdBreakStart();

            getContext().getPrimaryEventReporter().reportMetric("AdEvent", "AdBreakBegin", null,
                    constructAdString(adBreak), null);

            // fire a PlayAd event to begin playback of first contiguous clips
            doTrigger(AdEnabledPlayerTriggers.PLAY_AD);

            final AdPlaybackStartedEvent startedEvent = new AdPlaybackStartedEvent();
            mPlaybackEventTransport.postEvent(startedEvent);
            // The same started event object goes both to the transport and to the Aloysius
            // reporter.
            mAloysiusPlaybackReporter.handleAdPlaybackStartedEvent(startedEvent);

            // When per-clip start and stop reporting is suppressed, one playing event stands for
            // the whole break; exit sends the matching completed event under the same flag.
            if (mAdsConfig.shouldSuppressAdClipStartStopReporting()) {
                final AdPlaybackPlayingEvent playbackPlayingEvent = new AdPlaybackPlayingEvent();
                mPlaybackEventTransport.postEvent(playbackPlayingEvent);
                mAloysiusPlaybackReporter.handlePlaybackPlayingEvent(playbackPlayingEvent);
            }

        } else {
            // must mean there are no more ads, catch it here, no need to error out
            doTrigger(AdEnabledPlayerTriggers.NO_MORE_ADS);
        }
    }

    @Override
    public void exit(final Trigger<PlayerTriggerType> triggeredBy) {
        // Null when the break was empty or already cleared; then only the stopped event, the
        // optional completed event and the player restoration below run.
        if (this.getContext().getCurrentAdBreak() != null) {
            this.getContext().getCurrentAdBreak().sendAdBreakEnd();

            // Every clip of the break is marked played, including clips the break never reached.
            for (AdClip clip : getContext().getCurrentAdBreak().getClips()) {
                AdManagerBasedAdClip castedClip = CastUtils.castTo(clip, AdManagerBasedAdClip.class);
                castedClip.setPlayed(true);
            }

            getContext().getPrimaryEventReporter().reportMetric("AdEvent", "AdBreakEnd", null,
                    constructAdString(getContext().getCurrentAdBreak()), null);

            // Clearing the break means a second exit skips this block and sends no second break
            // end.
            getContext().setCurrentAdBreak(null);
        }

        // Posted on every exit, whether or not a break was stored.
        mPlaybackEventTransport.postEvent(new AdPlaybackStoppedEvent());

        if (mAdsConfig.shouldSuppressAdClipStartStopReporting()) {
            final AdPlaybackCompletedEvent playbackCompletedEvent = new AdPlaybackCompletedEvent();
            mPlaybackEventTransport.postEvent(playbackCompletedEvent);
            mAloysiusPlaybackReporter.handlePlaybackCompletedEvent(playbackCompletedEvent);
        }

        // we ALWAYS need this case in the exit
        getContext().getPrimaryPlayer().getPlaybackExperienceController().setRestrictPlaybackToBufferedContent(false);
        // Undoes the background setting made at the start of enter.
        getContext().getPrimaryPlayer().getPlaybackExperienceController().setVideoPlayerInBackground(false);

        // Pause cyclic reporting
        getContext().getStateMachine().setCyclicReportingPaused(true);
    }

    /**
     * @param adBreak
     *            to by used to construct the ad string
     * @return string of the current AdBreak id and its AdClip ids, or null.
     */
    @Nullable
    String constructAdString(@Nullable final AdBreak adBreak) {
        // A null break or one without an id gives null, which is then passed on as the metric's ad
        // string.
        if (adBreak == null || adBreak.getId() == null) {
            return null;
        }
        // For example, break id b1 with clips whose ad ids are a and c gives "AdBreakId: b1,
        // AdClipIds: a|c".
        return String.format("AdBreakId: %s, AdClipIds: %s",
                adBreak.getId(),
                Joiner.on("|").join(Lists.transform(adBreak.getClips(), mToAdIdIterable)));
    }

    /**
     * Lists.transform applies this lazily, so it runs while Joiner builds the string; a null clip
     * throws IllegalStateException and a null ad id makes the join itself fail.
     */
    private static final Function<AdClip, String> mToAdIdIterable = new Function<AdClip, String>() {
        @Override
        public String apply(final AdClip adClip) {
            if (adClip == null) {
                throw new IllegalStateException("adClipId is NULL");
            }
            return adClip.getAdId();
        }
    };

}
