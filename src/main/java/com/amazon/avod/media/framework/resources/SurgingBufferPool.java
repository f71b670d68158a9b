package com.amazon.avod.media.framework.resources;

import com.amazon.avod.media.framework.memory.DoublingGrowableBuffer;
import com.amazon.avod.media.framework.memory.GrowableBuffer;

import javax.inject.Provider;

/**
 * A {@link SurgingResourcePool} of 512K {@link GrowableBuffer}s which grow using powers of two.
 */
public class SurgingBufferPool extends SurgingResourcePool<GrowableBuffer> {
    /**
     * Initial size of each buffer, 512 KiB.
     */
    public static final int INITIAL_BUFFER_SIZE_BYTES = 512 * 1024;

    /**
     * Initialize a new {@link GrowableBuffer} pool with the given initial capacity.
     * @param initialCapacity The number of initial elements in the pool
     */
    public SurgingBufferPool(final int initialCapacity) {
        // Each pooled buffer is allocated at 512 KiB up front, so a pool of 4 holds 2 MiB before
        // any request. Growth then goes 1 MiB, 2 MiB and so on.
        super(initialCapacity, new Provider<GrowableBuffer>() {
            @Override
            public GrowableBuffer get() {
                return new DoublingGrowableBuffer(INITIAL_BUFFER_SIZE_BYTES);
            }
        });
    }
}
