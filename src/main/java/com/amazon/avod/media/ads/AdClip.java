package com.amazon.avod.media.ads;

import com.amazon.avod.ads.api.AdInfoErrorCode;
import com.amazon.avod.ads.api.AdSkipInfo;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.playback.VideoPlayer;
import com.amazon.avod.media.playback.monitoring.TimelineMonitor;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * AdpService interface to abstract AdClipInfo object.
 */
public interface AdClip {
    /**
     * API to preload an AdClip
     * @param bufferTimeSpan Amount of buffer to require for preloading
     * @param blockUntilUpToDate If true, method will not return until buffer has updated
     * @param consumptionId the consumption id the clip is loaded under
     */
    public void preload(final TimeSpan bufferTimeSpan, final boolean blockUntilUpToDate, final String consumptionId);
    
    /**
     * API cleanup all the resources used in preloading.
     */
    public void clearPreloadedContent();
    
    /**
     * Never null by contract, so callers can use the duration without a null check.
     */
    @Nonnull public TimeSpan getDuration();

    /**
     * Returns the {@link VideoPlayer} that renders this {@link com.amazon.avod.media.ads.AdClip}.
     */
    @Nullable public VideoPlayer getPlayer();

    /**
     * Takes the monitor as an argument, so the clip holds no monitor of its own to schedule
     * against.
     */
    public void scheduleTimelineEvents(final TimelineMonitor timelineMonitor);
    
    /**
     * Preloaded and prepared are separate queries here, so callers check the one state their step
     * depends on.
     */
    public boolean isPreloaded();
    
    public boolean isPrepared();
    
    /**
     * @return {@code true} if this clip has been played, {@code false} otherwise.
     */
    public boolean isPlayed();

    /**
     * Sends an error for this ad clip.
     */
    public void sendError(AdInfoErrorCode errorCode);

    /**
     * Sends a start event for this ad clip.
     */
    public void sendStartEvent(String offerType);

    /**
     * Sends a skip clip event for this ad clip.
     */
    public void sendSkipClipEvent(String offerType);

    /**
     * Sends a pause event for this ad clip.
     */
    public void sendPauseEvent(String offerType);

    /**
     * Sends a resume event for this ad clip.
     */
    public void sendResumeEvent(String offerType);

    /**
     * Sends a mute event for this ad clip.
     */
    public void sendMuteEvent(String offerType);

    /**
     * Sends an unmute event for this ad clip.
     */
    public void sendUnmuteEvent(String offerType);

    /**
     * Sends a close event for this ad clip.
     */
    public void sendCloseEvent(String offerType);

    /**
     * Sends a complete event for this ad clip.
     */
    public void sendCompleteEvent(String offerType);

    /**
     * Sends an info url clicked event for this ad clip.
     */
    public void sendInfoUrlClickedEvent();

    /**
     * Sends an add watch list event for this ad clip.
     */
    public void sendAddToWatchListClickedEvent();

    /**
     * Returns the skip information for this ad clip.
     */
    @Nullable public AdSkipInfo getAdSkipInfo();

    /**
     * Returns true if the click through URL for this ad clip has the same domain as the ActiveTerritoryAmazonDomain
     * Should only be used in conjunction with an ad that has a click through URL.
     */
    boolean infoUrlIsSafe();

    /**
     * Returns the identifier for the ad associated with this ad clip.
     */
    @Nullable public String getAdId();

    /**
     * Returns the ad system for this ad clip.
     */
    @Nullable public String getAdSystem();

    /**
     * Returns the click URL for this ad clip.
     */
    @Nullable public String getInfoUrl();
    
    /**
     * Returns a flag which indicates if "Add Watchlist" button should be displayed
     * during ad break for this ad clip.
     */
    public boolean isAddToWatchListEnabled();


}
