package com.amazon.avod.drm.playready;

import com.amazon.avod.util.Base64;
import com.amazon.avod.util.DLog;

import java.io.UnsupportedEncodingException;

/**
 * Provides the license challenge information in formats needed for license requests.
 */
public class PlayReadyLicenseChallenge {
    private final byte[] mByteArrayChallenge;
    private final String mSoapChallenge;

    /**
     * Constructor to build license challenge object.
     *
     * @param byteArrayLicenseChallenge byte array representing the PlayReady license challenge
     */
    public PlayReadyLicenseChallenge(final byte[] byteArrayLicenseChallenge) {
        mByteArrayChallenge = byteArrayLicenseChallenge;
        // Decodes with the platform default charset. asBase64 re-encodes as UTF-8, so its bytes
        // match the input only when they survive both conversions.
        mSoapChallenge = new String(mByteArrayChallenge);
    }

    /**
     * @return byte array representation of the license challenge to be used in PlayReady plug in.
     */
    public byte[] asByteArray() {
        // Returns the same array the constructor received, so changes to it are visible here.
        return mByteArrayChallenge;
    }

    /**
     * @return base 64 representation of the license challenge to be used in web requests.
     */
    public String asBase64() {
        try {
            return Base64.encodeBytes(mSoapChallenge.getBytes("UTF-8"));
        } catch (final UnsupportedEncodingException e) {
            // Shouldn't happen, UTF-8 is a valid and commonly used encoding!
            DLog.exceptionf(e, "Impossible error (UTF-8 is a valid encoding)");
            throw new RuntimeException("Impossible error (UTF-8 is a valid encoding)", e);
        }
    }

    /**
     * @return actual license challenge in String form.
     */
    @Override
    public String toString() {
        return mSoapChallenge;
    }
}
