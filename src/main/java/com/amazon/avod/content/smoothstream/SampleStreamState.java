package com.amazon.avod.content.smoothstream;

import com.amazon.avod.playback.sampling.SampleType;

import java.util.EnumMap;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * State shared by the audio, video and subtitle sample streams of one content session: the presentation time of
 * the last sample each stream handed out, so a stream can tell how far it is from the others (for example when it
 * is seeked).
 */
class SampleStreamState {
    private final Map<SampleType, Long> mLastSampleTimeNanos = new EnumMap<>(SampleType.class);

    synchronized void setLastSampleTimeNanos(@Nonnull final SampleType sampleType, final long presentationTimeNanos) {
        mLastSampleTimeNanos.put(sampleType, presentationTimeNanos);
    }

    /**
     * @return the presentation time of the last sample of that type, or -1 when none was handed out since the last
     * seek of its stream
     */
    synchronized long getLastSampleTimeNanos(@Nonnull final SampleType sampleType) {
        final Long time = mLastSampleTimeNanos.get(sampleType);
        return time == null ? -1 : time;
    }

    synchronized void clear(@Nonnull final SampleType sampleType) {
        mLastSampleTimeNanos.remove(sampleType);
    }
}
