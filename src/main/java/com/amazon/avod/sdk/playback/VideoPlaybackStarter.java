/*
 * Holds one play request, built once from the title id, the optional material type and the SDK
 * version and source, and sends it through PlaybackConnection.play on each start.
 */
package com.amazon.avod.sdk.playback;

import android.os.Bundle;

import com.amazon.avod.sdk.Constants;
import com.amazon.avod.sdk.ParameterKeys;
import com.amazon.avod.sdk.internal.playback.PlaybackConnection;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Starts playback of one video in the Amazon Instant Video app.
 */
public class VideoPlaybackStarter {
    private final PlaybackConnection mPlaybackConnection;
    private final Bundle mRequest = new Bundle();

    /**
     * The id is stored even when null, while the material type key is omitted when null.
     */
    public VideoPlaybackStarter(@Nonnull final PlaybackConnection playbackConnection, @Nullable final String id,
            @Nullable final Constants.VideoMaterialType videoMaterialType, @Nonnull final String sdkVersion,
            @Nonnull final String sdkSource) {
        mPlaybackConnection = playbackConnection;
        mRequest.putString(ParameterKeys.AIV_BUNDLE_ASIN, id);
        if (videoMaterialType != null) {
            mRequest.putString(ParameterKeys.AIV_BUNDLE_VIDEO_MATERIAL_TYPE, videoMaterialType.getValue());
        }
        mRequest.putString(ParameterKeys.EXTRA_SDK_VERSION, sdkVersion);
        mRequest.putString(ParameterKeys.EXTRA_SDK_SOURCE, sdkSource);
    }

    /**
     * Asks the app to start playing; the app opens its player.
     */
    public void start() {
        // Each start sends a fresh copy, so the Bundle queued for the background thread is never
        // the one held here. Repeated starts queue repeated play calls.
        mPlaybackConnection.play(new Bundle(mRequest));
    }
}
