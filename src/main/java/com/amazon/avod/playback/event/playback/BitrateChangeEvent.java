/*
 * Records a bitrate switch for one sample type. It keeps both the new and the previous bitrate so
 * a listener can tell the direction and size of the change; for example, 3000 to 1500 is a drop of
 * 1500.
 */
package com.amazon.avod.playback.event.playback;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.playback.event.PlaybackEvent;
import com.amazon.avod.playback.sampling.SampleType;
import com.google.common.base.Preconditions;
import javax.annotation.Nonnull;

public class BitrateChangeEvent extends PlaybackEvent {
    private final int mNewBitrate;
    private final int mPreviousBitrate;
    @Nonnull private final SampleType mSampleType;

    public BitrateChangeEvent(@Nonnull final TimeSpan eventTimeStamp, final int newBitrate, final int previousBitrate, @Nonnull final SampleType sampleType) {
        super(eventTimeStamp);
        mNewBitrate = newBitrate;
        mPreviousBitrate = previousBitrate;
        // The sample type must be non-null; the two bitrates are not checked.
        mSampleType = Preconditions.checkNotNull(sampleType, "sampleType");
    }

    public int getNewBitrate() {
        return mNewBitrate;
    }

    public int getPreviousBitrate() {
        return mPreviousBitrate;
    }

    @Nonnull
    public SampleType getSampleType() {
        return mSampleType;
    }
}
