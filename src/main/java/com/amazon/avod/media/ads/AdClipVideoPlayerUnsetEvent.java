package com.amazon.avod.media.ads;

import com.amazon.avod.media.playback.VideoPlayer;

import javax.annotation.Nullable;

/**
 * Posted on the ad event transport when an ad clip's video player stops being the one playing, for the reporters that follow it.
 */
public class AdClipVideoPlayerUnsetEvent {
    private final VideoPlayer mVideoPlayer;

    public AdClipVideoPlayerUnsetEvent(@Nullable final VideoPlayer videoPlayer) {
        mVideoPlayer = videoPlayer;
    }

    @Nullable
    public VideoPlayer getVideoPlayer() {
        return mVideoPlayer;
    }
}
