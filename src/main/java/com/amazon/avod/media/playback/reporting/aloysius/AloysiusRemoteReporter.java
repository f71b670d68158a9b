package com.amazon.avod.media.playback.reporting.aloysius;

import com.amazon.avod.media.events.MediaEventQueue;
import com.amazon.avod.media.events.MediaEventReporter;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * The reporter for events of remote (second screen) playback. It is set up with the other Aloysius
 * reporters and adds its events to the shared media event queue; it holds no state of its own to
 * set up or release.
 */
public class AloysiusRemoteReporter implements MediaEventReporter {
    private final MediaEventQueue mMediaEventQueue;

    public AloysiusRemoteReporter(@Nonnull final MediaEventQueue mediaEventQueue) {
        mMediaEventQueue = Preconditions.checkNotNull(mediaEventQueue, "mediaEventQueue");
    }

    @Override
    public void initialize() {
    }

    @Override
    public void terminate() {
    }
}
