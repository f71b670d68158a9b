/*
 * Callbacks for the start, stop, pause, resume and seek events of playback, each given the play
 * head context; seek start also gets the target position.
 */
package com.amazon.avod.playback;

import com.amazon.avod.media.TimeSpan;

public interface PlaybackStateEventListener {
    void onStart(PlaybackEventContext eventContext);

    void onStop(PlaybackEventContext eventContext);

    void onResume(PlaybackEventContext eventContext);

    void onPause(PlaybackEventContext eventContext);

    void onSeekStart(TimeSpan seekTimePosition, PlaybackEventContext eventContext);

    void onSeekEnd(PlaybackEventContext eventContext);
}
