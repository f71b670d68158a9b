package com.amazon.avod.media.ads;

import com.amazon.avod.ads.api.AdBreakErrorCode;
import com.amazon.avod.media.TimeSpan;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A break of an {@link AdPlan}: the clips played together at one position of the main content.
 */
public interface AdBreak {
    AdPositionType getAdPositionType();

    /**
     * @return the summed duration of the break's clips.
     */
    TimeSpan getDuration();

    /**
     * @return the position of the break within the main content.
     */
    TimeSpan getStartTime();

    String getId();

    List<AdClip> getClips();

    /**
     * @return whether every clip of the break has been played.
     */
    boolean isPlayed();

    /**
     * Starts loading the break's clips ahead of their play time.
     */
    void preload(TimeSpan minimumTimeInFuture, boolean isDownloadingEnabled, String consumptionId);

    void sendAdBreakStart();

    void sendAdBreakEnd();

    void sendError(AdBreakErrorCode adBreakErrorCode, String errorText);

    @Nullable
    String getAdSystem();

    /**
     * @return the first clip not yet played, or null.
     */
    @Nullable
    AdClip findNextUnplayedClip();

    @Nullable
    TimeSpan getAdTriggeredTimestamp();

    void setAdTriggeredTimeStamp(@Nonnull TimeSpan adTriggeredTimestamp);
}
