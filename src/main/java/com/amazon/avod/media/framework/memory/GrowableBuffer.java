package com.amazon.avod.media.framework.memory;

import java.nio.ByteBuffer;

import javax.annotation.Nonnull;

/**
 * A byte array that can be grown; subclasses decide by how much. The array is replaced when it grows, so
 * callers fetch it again with {@link #getBuffer()} after growing it.
 */
public abstract class GrowableBuffer {
    protected byte[] mBuffer;
    protected ByteBuffer mByteBuffer;

    protected GrowableBuffer(final int initialCapacity) {
        mBuffer = new byte[initialCapacity];
        mByteBuffer = ByteBuffer.wrap(mBuffer);
    }

    /**
     * Grows the buffer, keeping its bytes, so that it holds at least {@code requiredCapacity} bytes.
     */
    public abstract void ensureCapacity(int requiredCapacity);

    /**
     * Grows the buffer to at least twice its size (at least 2 bytes for an empty one).
     */
    public void doubleSize() {
        ensureCapacity(Math.max(1, mBuffer.length) * 2);
    }

    @Nonnull
    public byte[] getBuffer() {
        return mBuffer;
    }

    /**
     * @return a view of the current array; like the array, fetch it again after growing.
     */
    @Nonnull
    public ByteBuffer getByteBuffer() {
        return mByteBuffer;
    }
}
