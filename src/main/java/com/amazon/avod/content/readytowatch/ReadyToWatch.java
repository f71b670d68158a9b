package com.amazon.avod.content.readytowatch;

/**
 * Tells whether enough of the content is at hand to play from a position, and if not, how long
 * to wait.
 */
public interface ReadyToWatch {
    ReadyToWatchResult canResumeFromTimeInNanos(long seekPositionNanos);

    ReadyToWatchResult canStartWatchingFromTimeInNanos(long seekPositionNanos);
}
