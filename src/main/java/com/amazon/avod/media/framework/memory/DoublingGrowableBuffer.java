package com.amazon.avod.media.framework.memory;

import java.nio.ByteBuffer;

/**
 * A grow-able buffer which grows by powers of two.
 */
public class DoublingGrowableBuffer extends GrowableBuffer {

    /**
     * Construct a new growable buffer. This allocates buffer memory of {@code initialCapacity}
     * bytes, so the container should be created lazily to minimize memory usage.
     *
     * @param initialCapacity the initial allocation size
     */
    public DoublingGrowableBuffer(final int initialCapacity) {
        super(initialCapacity);
    }

    @Override
    public void ensureCapacity(final int requiredCapacity) {
        if (mBuffer.length < requiredCapacity) {
            // Starting from at least 1 keeps an empty buffer from doubling zero forever. For
            // example, length 0 with 5 required grows 1, 2, 4, 8.
            int newSize = Math.max(mBuffer.length, 1);
            do {
                newSize *= 2;
            } while (newSize < requiredCapacity);

            final byte[] newBuffer = new byte[newSize];
            // Existing bytes are copied across. The ByteBuffer is rewrapped so it views the new
            // array rather than the old one.
            System.arraycopy(mBuffer, 0, newBuffer, 0, mBuffer.length);
            mBuffer = newBuffer;
            mByteBuffer = ByteBuffer.wrap(mBuffer);
        }
    }
}
