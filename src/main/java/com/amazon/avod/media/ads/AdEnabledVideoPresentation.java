package com.amazon.avod.media.ads;

import com.amazon.avod.media.ads.internal.state.AdPlanUpdateListener;
import com.amazon.avod.media.playback.VideoPresentation;
import com.amazon.avod.media.playback.VideoRenderingSettings;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An implementation of a {@link com.amazon.avod.media.playback.VideoPresentation} that
 * may contain advertising content.
 */
public interface AdEnabledVideoPresentation extends VideoPresentation {

    /**
     * Returns the {@link AdPlan} for this {@link AdEnabledVideoPresentation}.
     * This plan may be empty, but will never be {@code null}.
     */
    public @Nonnull AdPlan getAdPlan();

    /**
     * Sets an {@link AdEnabledVideoEventListener} that receives
     * {@link com.amazon.avod.media.ads.event.VideoEvent}s for the
     * ad's playback.
     */
    public void setAdEventListener(@Nullable AdEnabledVideoEventListener adEventListener);

    /**
     * Returns a string representing the type of ad being delivered.
     *
     * This is up to the implementation to specify and is intended only for consumption
     * by reporting systems.
     */
    public @Nonnull String getOfferType();

    /**
     * Sets the {@link VideoRenderingSettings} that will be used for both content
     * and Ads rendering.
     * <p>
     * Note: these settings will overwrite any existing setting for content and also
     * the ad rendering settings.
     */
    public void setRenderingSettings(final @Nonnull VideoRenderingSettings contentVideoRenderingSettings,
        final @Nonnull VideoRenderingSettings adVideoRenderingSettings);

    /**
     * Skips the current ad clip.
     * <p>
     * Note: The current Ad Clip will only be skipped if it is skippable. Otherwise, this actions has no
     * affect and the clip will play until its done or an ad state error occurs.
     */
    public void skipCurrentAdClip();

    /**
     * Skips the current ad break.
     * <p>
     * Note: The current Ad Break will only be skipped if its current Ad Clip is skippable.
     * Otherwise, this actions has no affect and the break will play until its done or an
     * ad state error occurs.
     */
    public void skipCurrentAdBreak();

    /**
     * Add a listener that will be notified when the ad plan has changed.
     * @param adPlanListeners to add
     * @return true if successfully added, otherwise false
     */
    boolean addAdPlanUpdateListener(@Nonnull AdPlanUpdateListener adPlanListeners);

    /**
     * Remove a listener from the list that will be notified when the ad plan has changed.
     * @param adPlanListeners to remove
     * @return true if successfully removed, otherwise false
     */
    boolean removeAdPlanUpdateListener(@Nonnull AdPlanUpdateListener adPlanListeners);
}
