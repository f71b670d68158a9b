package com.amazon.avod.playback.drm;

/**
 * A subsample of an encrypted sample: the clear bytes that come first (the offset of the encrypted part) and the encrypted bytes that follow.
 */
public class EncryptedBufferRegion {
    private final int mOffset;
    private final int mLength;

    public EncryptedBufferRegion(final int offset, final int length) {
        mOffset = offset;
        mLength = length;
    }

    public int getOffset() {
        return mOffset;
    }

    public int getLength() {
        return mLength;
    }
}
