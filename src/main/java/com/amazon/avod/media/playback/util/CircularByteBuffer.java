package com.amazon.avod.media.playback.util;

import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;

import javax.annotation.Nonnull;

/**
 * A fixed-size ring of bytes: writes go in at the write position and wrap around at the end.
 * Track adapters write into it; {@link #remaining()} is the free space left.
 */
public class CircularByteBuffer {
    private final byte[] mBuffer;
    private int mWritePosition;
    private int mSize;

    public CircularByteBuffer(final int capacity) {
        Preconditions.checkArgument(capacity > 0, "capacity must be positive");
        mBuffer = new byte[capacity];
    }

    public int capacity() {
        return mBuffer.length;
    }

    /**
     * @return the number of bytes that can still be written
     */
    public int remaining() {
        return mBuffer.length - mSize;
    }

    public void put(@Nonnull final byte[] src, final int offset, final int length) {
        Preconditions.checkArgument(length <= remaining(), "%s bytes do not fit in %s", length, remaining());
        for (int i = 0; i < length; i++) {
            mBuffer[mWritePosition] = src[offset + i];
            mWritePosition = (mWritePosition + 1) % mBuffer.length;
        }
        mSize += length;
    }

    /**
     * Writes the next length bytes of src, advancing its position.
     */
    public void put(@Nonnull final ByteBuffer src, final int length) {
        Preconditions.checkArgument(length <= remaining(), "%s bytes do not fit in %s", length, remaining());
        for (int i = 0; i < length; i++) {
            mBuffer[mWritePosition] = src.get();
            mWritePosition = (mWritePosition + 1) % mBuffer.length;
        }
        mSize += length;
    }
}
