/*
 * A callback run when a live event ends.
 */
package com.amazon.avod.playback;

public interface LiveEventStateListener {
    void onEventEnd();
}
