/*
 * Collects subtitle download quality data for a playback: how many times the stream was started
 * and stopped, how many samples were submitted or dropped, and the play time at the latest start
 * and the latest stop. The two time-recording methods read the current play time from a
 * VideoPlaybackTimeline, so initialize (or the test setter) must supply one before they are
 * called. reset zeroes every counter and drops the timeline, so after a reset the timeline has to
 * be set again. getQosSummary formats the counters and a dropped-sample percentage into one
 * pipe-separated string.
 */
package com.amazon.avod.playback.subtitles;

import com.amazon.avod.playback.player.VideoPlaybackTimeline;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

public class SubtitlesAggregator {

    /**
     * Play time when the download was last started, in nanoseconds
     */
    long mStartTimeInNanos;

    /**
     * Play time when the download was last stopped, in nanoseconds
     */
    long mEndTimeInNanos;

    /**
     * The number of times the stream is started.
     */
    long mStartDownloadCount;

    /**
     * The number of times the stream is stopped.
     */
    long mStopDownloadCount;

    /**
     * The number of successfully submitted subtitle samples
     */
    long mSuccessfullySubmittedSubtitleSamplesCount;

    /**
     * The number of dropped subtitle samples
     */
    long mDroppedSubtitleSamplesCount;

    /**
     * Null until initialize or setVideoPlaybackTimeline runs, and set back to null by reset.
     */
    private VideoPlaybackTimeline mVideoPlaybackTimeline;

    public SubtitlesAggregator() {

    }

    public void initialize(@Nonnull final VideoPlaybackTimeline videoPlaybackTimeline) {
        mVideoPlaybackTimeline = Preconditions.checkNotNull(videoPlaybackTimeline, "videoPlaybackTimeline");
    }

    public void recordStartTimeInNanos() {
        // Only the latest start time is kept, because each call overwrites it, while the start
        // count keeps growing.
        mStartTimeInNanos = mVideoPlaybackTimeline.getCurrentPlayTimeInNanos();
        ++mStartDownloadCount;
    }

    public void recordEndTimeInNanos() {
        mEndTimeInNanos = mVideoPlaybackTimeline.getCurrentPlayTimeInNanos();
        ++mStopDownloadCount;
    }

    public void incrementSuccessfulSubmittedSubtitleCount() {
        mSuccessfullySubmittedSubtitleSamplesCount++;
    }

    public void incrementDroppedSubtitleSampleCount() {
        mDroppedSubtitleSamplesCount++;
    }

    public void reset() {
        mVideoPlaybackTimeline = null;
        mSuccessfullySubmittedSubtitleSamplesCount = 0;
        mDroppedSubtitleSamplesCount = 0;
        mStartTimeInNanos = 0;
        mEndTimeInNanos = 0;
        mStartDownloadCount = 0;
        mStopDownloadCount = 0;
    }

    public String getQosSummary() {
        // This guard keeps totalSamplesCount above zero so the division below is safe; it also
        // reports no data when samples were dropped but none were submitted.
        if (mSuccessfullySubmittedSubtitleSamplesCount == 0) {
            return "No data - No samples successfully submitted.";
        }

        String returnString = "";

        final long totalSamplesCount = mSuccessfullySubmittedSubtitleSamplesCount + mDroppedSubtitleSamplesCount;
        // The cast to float avoids integer division. For example, 3 dropped and 97 submitted gives
        // 3 / 100 = 0.03, which is printed below as "3.00".
        final float droppedSamplesPercentage = (float)mDroppedSubtitleSamplesCount / totalSamplesCount;

        returnString = String.format("Subtitle download start time in nanoseconds: %s|"
                        + "Subtitle download end time in nanoseconds: %s|"
                        + "Number of caption starts invoked: %s|"
                        + "Number of caption stops invoked: %s|"
                        + "Number of successfully submitted samples: %s|"
                        + "Number of dropped samples: %s"
                        + "Percentage of dropped samples: %s",
                mStartTimeInNanos,
                mEndTimeInNanos,
                Long.toString(mStartDownloadCount),
                Long.toString(mStopDownloadCount),
                Long.toString(mSuccessfullySubmittedSubtitleSamplesCount),
                Long.toString(mDroppedSubtitleSamplesCount),
                String.format("%.2f", (droppedSamplesPercentage * 100f)));

        return returnString;
    }

    /**
     * Sets the timeline without clearing any counters, unlike initialize as the engine uses it
     * after a reset.
     */
    @VisibleForTesting
    void setVideoPlaybackTimeline(@Nonnull final VideoPlaybackTimeline videoPlaybackTimeline) {
        mVideoPlaybackTimeline = Preconditions.checkNotNull(videoPlaybackTimeline, "videoPlaybackTimeline");
    }
}
