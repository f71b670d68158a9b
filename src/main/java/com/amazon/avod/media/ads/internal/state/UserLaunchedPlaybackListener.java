package com.amazon.avod.media.ads.internal.state;

/**
 * Told when the user starts the playback (the rendering settings arrive).
 */
public interface UserLaunchedPlaybackListener {
    void userLaunchedPlayback();
}
