package com.amazon.avod.playback.renderer.visualon;

import com.amazon.avod.playback.PlaybackException;

/**
 * An error that the VisualOn native renderer returned, with its native code.
 */
public class VisualOnRendererException extends PlaybackException {
    private final int mNativeErrorCode;

    public VisualOnRendererException(final String message, final int nativeErrorCode) {
        super(PlaybackError.NATIVE_PLAYBACK_ERROR, String.format("%s (native error %d)", message, nativeErrorCode));
        mNativeErrorCode = nativeErrorCode;
    }

    public int getNativeErrorCode() {
        return mNativeErrorCode;
    }
}
