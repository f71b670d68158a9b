/*
 * Holds one nullable session id string, set at construction and returned unchanged by its getter.
 */
package com.amazon.avod.playback.event;

import javax.annotation.Nullable;

public class PlaybackRightsValidatedEvent {
    @Nullable private final String mSessionId;

    public PlaybackRightsValidatedEvent(@Nullable final String sessionId) {
        mSessionId = sessionId;
    }

    @Nullable
    public String getSessionId() {
        return mSessionId;
    }
}
