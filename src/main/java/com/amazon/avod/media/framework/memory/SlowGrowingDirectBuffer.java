package com.amazon.avod.media.framework.memory;

/**
 * A direct buffer that grows only to the size asked for, so large fragments don't leave pooled buffers twice
 * the size they need.
 */
public class SlowGrowingDirectBuffer extends DirectBuffer {
    public SlowGrowingDirectBuffer(final int initialCapacity) {
        super(initialCapacity);
    }

    @Override
    public void ensureCapacity(final int requiredCapacity) {
        if (mByteBuffer.capacity() < requiredCapacity) {
            reallocate(requiredCapacity);
        }
    }
}
