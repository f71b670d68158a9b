package com.amazon.avod.sdk.playback;

import android.os.Bundle;

/**
 * This interface should be implemented by an application that wishes to know which streaming
 * formats the current APK can play.
 */
public interface PlaybackSupportResponse {
    /**
     * Called with the APK's answer, keyed by the AIV_BUNDLE_IS_*_SUPPORTED keys of
     * {@link com.amazon.avod.sdk.ParameterKeys}.
     */
    void onPlaybackSupport(Bundle playbackSupport);
}
