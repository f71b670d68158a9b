package com.amazon.avod.media.framework.resources;

import com.amazon.avod.media.framework.memory.DirectBuffer;
import com.amazon.avod.media.framework.memory.SlowGrowingDirectBuffer;

import javax.inject.Provider;

/**
 * A {@link SurgingResourcePool} of {@link DirectBuffer}s of the given initial size, which grow as needed.
 */
public class SurgingDirectBufferPool extends SurgingResourcePool<DirectBuffer> {
    public SurgingDirectBufferPool(final int initialCapacity, final int initialBufferSizeBytes) {
        super(initialCapacity, new Provider<DirectBuffer>() {
            @Override
            public DirectBuffer get() {
                return new SlowGrowingDirectBuffer(initialBufferSizeBytes);
            }
        });
    }
}
