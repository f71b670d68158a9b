/*
 * Wraps each TimedTextChangedEvent passed to handleTimedTextEvent in a Track media event and adds
 * it to the shared MediaEventQueue. It subscribes to nothing itself: initialize and terminate are
 * empty, so events arrive only through direct calls, whenever they are made. The nested event
 * keeps the original event and reads its fields on each getter call.
 */
package com.amazon.avod.media.playback.reporting.aloysius;

import com.amazon.avod.media.events.MediaEventQueue;
import com.amazon.avod.media.events.MediaEventReporter;
import com.amazon.avod.media.events.model.MediaEvent;
import com.amazon.avod.playback.event.playback.TimedTextChangedEvent;
import com.google.common.base.Strings;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Queues a Track media event each time the subtitles are turned on or off or change language.
 */
public class AloysiusTimedTextReporter implements MediaEventReporter {
    @Nonnull
    private final MediaEventQueue mMediaEventQueue;

    public AloysiusTimedTextReporter(@Nonnull final MediaEventQueue mediaEventQueue) {
        mMediaEventQueue = checkNotNull(mediaEventQueue, "mediaEventQueue");
    }

    @Override
    public void initialize() {
        // Events come in through handleTimedTextEvent; nothing to register.
    }

    @Override
    public void terminate() {
    }

    public void handleTimedTextEvent(@Nonnull final TimedTextChangedEvent event) {
        // A null event throws here, before anything is added to the queue.
        checkNotNull(event, "event");
        mMediaEventQueue.add(new TimedTextMediaEvent(event));
    }

    static class TimedTextMediaEvent implements MediaEvent {
        private final TimedTextChangedEvent mEvent;

        TimedTextMediaEvent(@Nonnull final TimedTextChangedEvent event) {
            mEvent = event;
        }

        public boolean isEnabled() {
            return mEvent.isSubtitlesEnabled();
        }

        @Nonnull
        public String getLanguageCode() {
            // A null language code becomes an empty string, while the type and subtype getters
            // pass null through as they find it.
            return Strings.nullToEmpty(mEvent.getLanguageCode());
        }

        @Nullable
        public TimedTextChangedEvent.AloysiusTimedTextType getType() {
            return mEvent.getSubtitleType();
        }

        @Nullable
        public TimedTextChangedEvent.AloysiusTimedTextSubtype getSubtype() {
            return mEvent.getSubtitleSubtype();
        }

        @Nonnull
        @Override
        public MediaEventType getMediaEventType() {
            // Subtitle changes share the Track event type rather than having one of their own.
            return MediaEventType.Track;
        }
    }
}
