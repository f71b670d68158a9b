package com.amazon.avod.media.framework.memory;

import java.nio.ByteBuffer;

import javax.annotation.Nonnull;

/**
 * A direct byte buffer (outside the Java heap) that can be grown; subclasses decide by
 * how much. The buffer is replaced when it grows, keeping its bytes, so callers fetch it again with
 * {@link #getByteBuffer()} after growing it.
 */
public abstract class DirectBuffer {
    protected ByteBuffer mByteBuffer;

    protected DirectBuffer(final int initialCapacity) {
        mByteBuffer = ByteBuffer.allocateDirect(initialCapacity);
    }

    /**
     * Grows the buffer, keeping its bytes, so that it holds at least {@code requiredCapacity} bytes.
     */
    public abstract void ensureCapacity(int requiredCapacity);

    @Nonnull
    public ByteBuffer getByteBuffer() {
        return mByteBuffer;
    }

    /**
     * Replaces the buffer by one of {@code newCapacity} bytes holding the old one's bytes.
     */
    protected final void reallocate(final int newCapacity) {
        final ByteBuffer newBuffer = ByteBuffer.allocateDirect(newCapacity);
        final ByteBuffer old = mByteBuffer.duplicate();
        old.clear();
        newBuffer.put(old);
        newBuffer.clear();
        mByteBuffer = newBuffer;
    }
}
