package com.amazon.avod.media.ads.internal;

import com.amazon.avod.fsm.BlockingStateMachine;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.ads.AdEnabledVideoEventListener;
import com.amazon.avod.media.ads.AdPlan;
import com.amazon.avod.media.ads.internal.state.AdPlanUpdateListener;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.playback.PlaybackDataSource;
import com.amazon.avod.media.playback.VideoPresentation;
import com.amazon.avod.media.playback.VideoPresentationEventListener;
import com.amazon.avod.media.playback.VideoRenderingSettings;
import com.amazon.avod.media.playback.state.PlayerStateType;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggerType;
import com.amazon.avod.playback.PlaybackEventReporter;

import javax.annotation.Nonnull;

/**
 * Blocking playback state machine for ad-enabled playback that also listens to video presentation events.
 * */
public abstract class AdPlaybackStateMachine
        extends BlockingStateMachine<PlayerStateType, PlayerTriggerType>
        implements VideoPresentationEventListener, AdEnabledPlaybackManager {

    /**
     * The name is passed unchanged to BlockingStateMachine.
     */
    public AdPlaybackStateMachine(@Nonnull String name) {
        super(name);
    }

    /* ----- BEGIN AMS methods ----- */
    /**
     * @return the {@link AdPlan} associated with the current playback session.
     */
    @Nonnull
    public abstract AdPlan getPlan();

    /**
     * Retrieves the reporter associated with only the current primary playback event stream.
     *
     * In ATVAds, further modifications to the playback event reporters occur on a per-clip basis.
     *
     * This method should be avoided as we move toward a single event stream for the content and
     * associated ads.
     */
    @Deprecated
    @Nonnull
    public abstract PlaybackEventReporter getPrimaryPlayerEventReporter();
    /* ----- END AMS methods ----- */

    /* ----- BEGIN Exposed methods ----- */
    /**
     * Initializes the playback session.
     */
    public abstract void initialize();

    /**
     * Closes out the ads playback session.
     *
     * @param waitForBackgroundTasks Whether to wait for completion of background tasks.
     */
    public abstract void shutdown(boolean waitForBackgroundTasks);

    /**
     * Advances the player to the next ad clip. This is meant to programmatically move the player to the next
     * clip
     * and not execute the 'skip' clip functionality.
     */
    public abstract void skipCurrentAdClip();

    /**
     * Advances the player to the next ad break.
     */

    public abstract void skipCurrentAdBreak();

    /**
     * Pauses or resumes cyclic reporting.
     */

    public abstract void setCyclicReportingPaused(boolean isPaused);

    /**
     * Used for updating the AdEnabledVideoEventListener in response to updates
     * to what video player is currently serving the primary media.
     *
     * @param listener The ad event listener.
     */
    public abstract void setAdEventListener(AdEnabledVideoEventListener listener);

    /*
     * For updating rendering settings in a seamless transition from the ad player to the primary player.
     *
     * @param primarySettings Rendering settings for the player which will be used to serve the primary content.
     * @param adSettings Rendering settings for the player which will be used to serve the content's ads.
     */
    public abstract void setRenderingSettings(VideoRenderingSettings primarySettings, VideoRenderingSettings adSettings);

    /* ----- END Exposed methods ----- */

    // PlaybackSession methods

    public abstract void play();


    /**
     * Subclasses supply play, pause and seekTo together as the playback-session controls.
     */
    public abstract void pause();


    /**
     * Takes the target as a TimeSpan; its range is left to the implementation.
     */
    public abstract void seekTo(TimeSpan timeSpan);

    // END PlaybackSession methods

    public abstract void launchPlayback();

    /*
     * Sets the rendering settings on the primary player only.
     */
    @Deprecated
    public abstract void setRenderingSettingsOnPrimaryPlayer(@Nonnull VideoRenderingSettings renderingSettings);

    /**
     * Allows a different presentation to specify the event listener.
     *
     * @param presentation to set the event listener for
     * @param listener event listener to set for the presentation
     */
    public abstract void setPresentationEventListener(VideoPresentation presentation, VideoPresentationEventListener listener);

    /**
     * Sets the rendering settings on primary presentation and ad presentation if there is one.
     *
     * @param renderingSettings holds the rendering settings.
     */
    public abstract void setRenderingSettings(VideoRenderingSettings renderingSettings);

    /**
     * Annotates a {@link VideoPresentation} as prepared and initializes the current {@link State}
     *
     * @param videoPresentation of media player that reached prepared
     * @param playbackDataSource for which the media player reached prepared
     */
    public abstract void onPrepared(final VideoPresentation videoPresentation, final PlaybackDataSource playbackDataSource);

    /**
     * The ad-player counterpart to onPrepared; the subclass decides what counts as prepared.
     */
    public abstract boolean isAdPlayerPrepared();

    /**
     * Annotates a {@link VideoPresentation} as playing and initializes the current {@link State}
     *
     * @param videoPresentation of video presentation that started
     * @param playbackDataSource for which the media player reached prepared
     */
    public abstract void onStarted(@Nonnull final VideoPresentation videoPresentation, @Nonnull final PlaybackDataSource playbackDataSource);


    /**
     * Declared abstract along with onPrepared, onStarted and onCompletion, so each subclass
     * handles presentation callbacks itself.
     */
    public abstract void onError(final VideoPresentation videoPresentation, final MediaErrorCode mediaErrorCode);


    /**
     * Takes no data source, unlike onPrepared and onStarted; only the presentation that completed
     * is passed.
     */
    public abstract void onCompletion(VideoPresentation videoPresentation);

    /**
     * The listener must not be null. The meaning of the boolean result is defined by the subclass.
     */
    public abstract boolean addAdPlanUpdateListener(@Nonnull AdPlanUpdateListener listener);

    /**
     * Must be called with a non-null listener, the same as when adding one.
     */
    public abstract boolean removeAdPlanUpdateListener(@Nonnull AdPlanUpdateListener listener);
}
