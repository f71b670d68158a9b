/*
 * Defines a timestamped playback event that carries the subtitles aggregator passed at
 * construction. The aggregator is stored as given and may be null.
 */
package com.amazon.avod.playback.event.playback;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.playback.event.PlaybackEvent;
import com.amazon.avod.playback.subtitles.SubtitlesAggregator;
import com.google.common.base.Preconditions;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class SubtitleEngineShutdownEvent extends PlaybackEvent {
    @Nullable private final SubtitlesAggregator mSubtitlesAggregator;

    public SubtitleEngineShutdownEvent(@Nonnull final TimeSpan eventTimeStamp, @Nullable final SubtitlesAggregator subtitlesAggregator) {
        super(eventTimeStamp);
        mSubtitlesAggregator = subtitlesAggregator;
    }

    /**
     * Returns null when the event was made without an aggregator, so callers must check the result
     * before using it.
     */
    @Nullable
    public SubtitlesAggregator getSubtitlesAggregator() {
        return mSubtitlesAggregator;
    }
}
