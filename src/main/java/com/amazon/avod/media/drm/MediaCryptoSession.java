/*
 * Bundles an Android MediaCrypto with the key id and session key id a decoder decrypts samples
 * with, plus a flag for whether crypto info is generated for clear samples. Releasing the session
 * releases the MediaCrypto, so the decoder must be done with it first.
 */
package com.amazon.avod.media.drm;

import android.media.MediaCrypto;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * A {@link DrmCryptoSession} over Android's {@link MediaCrypto}, with the key ids samples are
 * decrypted with.
 */
public class MediaCryptoSession implements DrmCryptoSession {
    private final byte[] mKeyId;
    private final byte[] mSessionKeyId;
    private final MediaCrypto mMediaCrypto;
    private final boolean mGenerateCryptoInfoForClearSamples;

    /**
     * All three references are required and checked for null. The arrays are kept as passed in.
     */
    public MediaCryptoSession(@Nonnull final byte[] keyId, @Nonnull final byte[] sessionKeyId,
            @Nonnull final MediaCrypto mediaCrypto, final boolean generateCryptoInfoForClearSamples) {
        mKeyId = Preconditions.checkNotNull(keyId, "keyId");
        mSessionKeyId = Preconditions.checkNotNull(sessionKeyId, "sessionKeyId");
        mMediaCrypto = Preconditions.checkNotNull(mediaCrypto, "mediaCrypto");
        mGenerateCryptoInfoForClearSamples = generateCryptoInfoForClearSamples;
    }

    @Nonnull
    public byte[] getKeyId() {
        return mKeyId;
    }

    @Nonnull
    public byte[] getSessionKeyId() {
        return mSessionKeyId;
    }

    @Nonnull
    public MediaCrypto getMediaCrypto() {
        return mMediaCrypto;
    }

    public boolean shouldGenerateCryptoInfoForClearSamples() {
        return mGenerateCryptoInfoForClearSamples;
    }

    @Override
    public void release() {
        // Frees the platform crypto object. Nothing here reopens it, so the session cannot decrypt
        // after this call.
        mMediaCrypto.release();
    }
}
