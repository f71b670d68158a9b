package com.amazon.avod.media.ads;

import com.amazon.avod.media.playback.VideoPlayer;

import javax.annotation.Nullable;

/**
 * Posted on the ad event transport when an ad clip's video player becomes the one playing, for the reporters that follow it.
 */
public class AdClipVideoPlayerSetEvent {
    private final VideoPlayer mVideoPlayer;

    public AdClipVideoPlayerSetEvent(@Nullable final VideoPlayer videoPlayer) {
        mVideoPlayer = videoPlayer;
    }

    @Nullable
    public VideoPlayer getVideoPlayer() {
        return mVideoPlayer;
    }
}
