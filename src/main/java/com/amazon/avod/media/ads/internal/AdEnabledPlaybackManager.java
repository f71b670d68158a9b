/*
 * Declares the controller behind ad-enabled playback: its lifecycle, playback commands, rendering
 * settings, skip requests and ad-plan listener registration. AdEnabledVideoPlayer forwards its own
 * start, pause and seekTo calls to play, pause and seekTo here.
 */
package com.amazon.avod.media.ads.internal;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.ads.AdEnabledVideoEventListener;
import com.amazon.avod.media.ads.AdPlan;
import com.amazon.avod.media.ads.internal.state.AdPlanUpdateListener;
import com.amazon.avod.media.playback.VideoPresentation;
import com.amazon.avod.media.playback.VideoPresentationEventListener;
import com.amazon.avod.media.playback.VideoRenderingSettings;

import javax.annotation.Nonnull;

/**
 * The brains of the classes involved in managing ad-enabled playback.
 */
public interface AdEnabledPlaybackManager {
    
    void initialize();

    void launchPlayback();
    
    /**
     * Declared non-null; as with AdEnabledVideoPresentation.getAdPlan, the plan may still have no
     * breaks.
     */
    @Nonnull AdPlan getPlan();

    void shutdown(final boolean stopped);

    void setAdEventListener(final AdEnabledVideoEventListener adEventListener);

    void play();
    void pause();
    /**
     * AdEnabledVideoPlayer builds this TimeSpan from its millisecond seek argument before calling.
     */
    void seekTo(final TimeSpan time);

    void setRenderingSettings(final @Nonnull VideoRenderingSettings contentVideoRenderingSettings, final @Nonnull VideoRenderingSettings adVideoRenderingSettings);
    void setRenderingSettings(VideoRenderingSettings videoRenderingSettings);

    void skipCurrentAdClip();
    void skipCurrentAdBreak();

    @Nonnull AdPlaybackStateMachineContext getContext();

    /**
     * @return {@code true} if the ad player is prepared for playback.
     */
    boolean isAdPlayerPrepared();

    void setPresentationEventListener(final VideoPresentation presentation,
                                      final VideoPresentationEventListener presentationEventListener);

    /**
     * Both listener methods report success through their boolean result, as the matching
     * AdEnabledVideoPresentation methods do.
     */
    boolean addAdPlanUpdateListener(@Nonnull final AdPlanUpdateListener adPlanUpdateListener);

    boolean removeAdPlanUpdateListener(@Nonnull final AdPlanUpdateListener adPlanUpdateListener);

} // @interface AdEnabledPlaybackManager
