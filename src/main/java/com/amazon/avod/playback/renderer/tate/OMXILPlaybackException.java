package com.amazon.avod.playback.renderer.tate;

import com.amazon.avod.media.framework.error.LicenseError;
import com.amazon.avod.media.framework.error.MediaInternalErrorCode;
import com.amazon.avod.playback.PlaybackException;

/**
 * Exceptions thrown by the AIV.play/OpenMax playback system. Native error codes that match a
 * known license error are reported as that license error. See OMXILPlaybackError for a listing
 * of the particular codes that we try to map into values.
 */
public class OMXILPlaybackException extends PlaybackException {

    /**
     * Error code we receive if the media server crashes
     */
    public static final String OMX_MEDIA_SERVER_DIED = "0xBAD00003";

    /**
     * General OMX timeout error code
     */
    public static final String OMX_TIMEOUT = "0x80001011";

    /**
     * General catch-all Android error code
     */
    public static final String ANDROID_UNKNOWN_ERROR = "0x80000000";

    /**
     * Kept fixed so that serialized instances stay compatible across builds of this class.
     */
    private static final long serialVersionUID = 1L;

    // The native error code reported by the playback system
    private int mNativeErrorCode = 0;

    /**
     * Report an error with the native playback system as a NATIVE_PLAYBACK_ERROR, with a
     * description of the native error code appended to the message.
     *
     * @param errorMessage
     *  Description of some error with the playback system
     * @param nativeErrorCode
     *  An integer error encoding passed back from the native playback system
     */
    public OMXILPlaybackException(final String errorMessage, final int nativeErrorCode) {
        // The description helper must be static because it runs inside the super(...) argument
        // list, before this object's fields are assigned.
        super(PlaybackError.NATIVE_PLAYBACK_ERROR,
                errorMessage + ": " + mapErrorCodeToDescription(nativeErrorCode));

        // The field holds 0 until this line, so code running during the super constructor sees 0
        // rather than the native code.
        mNativeErrorCode = nativeErrorCode;
    }

    /**
     * OMXILPlaybackError is checked before LicenseError. A code found in both tables is described
     * as the playback error, while getErrorCode still reports the license error.
     */
    private static String mapErrorCodeToDescription(final int nativeErrorCode) {
        /* See if we can find an entry on one of our error code tables. If not, just report the
         * numeric value directly
         */
        if (OMXILPlaybackError.matchesErrorCode(nativeErrorCode)) {
          return OMXILPlaybackError.fromErrorCode(nativeErrorCode).toString();
        } else if (LicenseError.matchesErrorCode(nativeErrorCode)) {
          return LicenseError.fromErrorCode(nativeErrorCode).toString();
        } else {
          // Codes in neither table print their raw bits. For example, 0x12345678 gives
          // "unrecognized error 0x12345678".
          return String.format("unrecognized error 0x%x", nativeErrorCode);
        }
    }

    @Override
    public MediaInternalErrorCode getErrorCode() {
        /*
         * Check to see if the native error maps to a specific DRM license error
         * and we should raise a more specific DRM license failure.  If we don't
         * care about this error from native code, just stick with the standard
         * playback error.
         */
        if (LicenseError.matchesErrorCode(mNativeErrorCode)) {
          // A license match replaces the NATIVE_PLAYBACK_ERROR code that was given to the super
          // constructor.
          return LicenseError.fromErrorCode(mNativeErrorCode);
        }

        return super.getErrorCode();
    }

    /**
     * @return the numeric error encoding reported by the native playback system.
     */
    public int getNativeErrorCode() {
        return mNativeErrorCode;
    }

    @Override
    public int getIntegerErrorCode() {
        // Returns the same value as getNativeErrorCode.
        return mNativeErrorCode;
    }
}
