package com.amazon.avod.media.framework.memory;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

import javax.annotation.Nonnull;

/**
 * An {@link OutputStream} that writes into a {@link ByteBuffer} from its current position. Writing
 * past the buffer's limit fails with an IOException.
 */
public class ByteBufferOutputStream extends OutputStream {
    private final ByteBuffer mBuffer;

    public ByteBufferOutputStream(@Nonnull final ByteBuffer buffer) {
        mBuffer = Preconditions.checkNotNull(buffer, "buffer");
    }

    @Override
    public void write(final int b) throws IOException {
        try {
            mBuffer.put((byte) b);
        } catch (final BufferOverflowException e) {
            throw new IOException("Buffer full", e);
        }
    }

    @Override
    public void write(@Nonnull final byte[] bytes, final int offset, final int length) throws IOException {
        try {
            mBuffer.put(bytes, offset, length);
        } catch (final BufferOverflowException e) {
            throw new IOException("Buffer full", e);
        }
    }
}
