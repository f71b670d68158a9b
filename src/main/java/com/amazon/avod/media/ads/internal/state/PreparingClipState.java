/*
 * Starts asynchronous preparation of an ad clip when entered with a PrepareClipTrigger, and arms a
 * timeout that raises a ClipErrorTrigger if the state has not been left by then. When the clip is
 * not preloaded, it first restricts the primary player to already buffered content;
 * PlayClipState's content listener lifts this once the ad downloads. The state machine becomes the
 * presentation's listener, so its prepare callbacks drive the next transition. Exit stops the
 * timer whatever trigger caused it.
 */
package com.amazon.avod.media.ads.internal.state;

import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.ads.AdError;
import com.amazon.avod.media.ads.internal.AdManagerBasedAdClip;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.VideoPresentation;
import com.amazon.avod.media.playback.VideoRenderingSettings;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggerType;
import com.amazon.avod.util.CastUtils;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.TimerTask;
import java.util.UUID;

/**
 * Represents the state when a clip of an ad break is being prepared.
 *
 * This is a generic state that is transitioned to by multiple states.
 */
public class PreparingClipState extends AdEnabledPlaybackState {

    /**
     * Key of the reporting tag that carries the clip's ad id on the presentation's QoS reporter.
     */
    private static final String AD_ID_QOS_TAG = "AdId";
    /**
     * Armed in enter once prepareAsync returns without throwing, and stopped in exit.
     */
    private final AdEnabledPlaybackTimer mTimer;

    /**
     * Construct a PreparingClipState with the desired timeout.
     * @param context the state machine context.
     * @param timeout the amount of time to wait before considering prepare to have failed.
     */
    public PreparingClipState(final AdPlaybackStateMachineContext context, final TimeSpan timeout) {
        // Wraps the timeout in a timer whose getTimeout() also supplies the text of the timeout
        // error message.
        this(context, new AdEnabledPlaybackTimer(timeout));
    }

    /**
     * Constructor with a given timer.
     */
    PreparingClipState(final AdPlaybackStateMachineContext context, final AdEnabledPlaybackTimer timer) {
        super(AdEnabledPlayerStateType.PREPARING_AD, context);
        mTimer = timer;
    }

    @Override
    public void enter(final Trigger<PlayerTriggerType> trigger) {
        final PrepareClipTrigger prepareClipTrigger =
                CastUtils.castTo(trigger, PrepareClipTrigger.class);

        // Throws IllegalArgumentException if the cast yields null for the entering trigger.
        Preconditions.checkArgument(
                prepareClipTrigger != null,
                "Only PrepareClipTrigger triggers are handled.");

        final AdManagerBasedAdClip clip = prepareClipTrigger.getClip();
        final VideoPresentation presentation = clip.getPresentation();

        DLog.logf("Beginning to prepare clip: %s", presentation.getSpecification());

        //If ad clip is not preloaded then restrict primary playback to already buffered content.
        if (!clip.isPreloaded()) {
            getContext().getPrimaryPlayer().getPlaybackExperienceController().setRestrictPlaybackToBufferedContent(true);
        }

        try {
            final VideoRenderingSettings videoRenderingSettings =
                    getContext().getAdEnabledRenderingSettings();

            // Ad-enabled rendering settings take priority; the context's standard settings are the
            // fallback when they are null.
            if (videoRenderingSettings != null) {
                presentation.setRenderingSettings(videoRenderingSettings);
            } else {
                presentation.setRenderingSettings(getContext().getRenderingSettings());
            }

            // The listener is set before prepareAsync so that no prepare callback can arrive
            // without the state machine attached.
            presentation.setListener(getContext().getStateMachine());
            presentation.prepareAsync();

            if (clip.getAdId() != null) {
                // The third argument is a fresh random UUID string on every enter.
                presentation.getReporter().appendReportingTag(AD_ID_QOS_TAG, clip.getAdId(),
                        UUID.randomUUID().toString());
            }

            // Not reached when prepareAsync throws, so no timeout is armed on that path; the catch
            // raises the error directly instead.
            mTimer.start(new TimerTask() {
                @Override
                public void run() {
                    final String message = String.format(
                            "Ad video player preparing timed out after %s",
                            mTimer.getTimeout());
                    doTrigger(new ClipErrorTrigger(clip,
                            AdError.FILE_NOT_AVAILABLE, message));

                }
            });
        } catch (final MediaException e) {
            final String message = String.format("Ad presentation prepareAsync threw exception %s", e);
            DLog.exceptionf(e);
            // Both failure paths, an exception here and a timeout, report
            // AdError.FILE_NOT_AVAILABLE for the clip.
            doTrigger(new ClipErrorTrigger(clip, AdError.FILE_NOT_AVAILABLE, message));
        }
    }

    @Override
    public void exit(final Trigger<PlayerTriggerType> trigger) {
        // Stops the timer armed in enter, including when the state is left because of that same
        // timeout's ClipErrorTrigger.
        mTimer.stop();
    }
}
