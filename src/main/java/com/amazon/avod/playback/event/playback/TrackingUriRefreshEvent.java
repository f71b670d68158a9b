/*
 * Defines a playback event with no data beyond the timestamp passed to the PlaybackEvent base. Its
 * class alone tells listeners what happened.
 */
package com.amazon.avod.playback.event.playback;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.playback.event.PlaybackEvent;
import com.google.common.base.Preconditions;
import javax.annotation.Nonnull;

public class TrackingUriRefreshEvent extends PlaybackEvent {
    public TrackingUriRefreshEvent(@Nonnull final TimeSpan eventTimeStamp) {
        super(eventTimeStamp);
    }
}
