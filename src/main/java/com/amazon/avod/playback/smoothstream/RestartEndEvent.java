package com.amazon.avod.playback.smoothstream;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.playback.event.PlaybackEvent;

/**
 * Posted when a restart that a {@link RestartBeginEvent} announced has ended.
 */
public class RestartEndEvent extends PlaybackEvent {
    private final boolean mSuccess;

    public RestartEndEvent(final boolean success) {
        super(TimeSpan.ZERO);
        mSuccess = success;
    }

    public boolean isSuccess() {
        return mSuccess;
    }
}
