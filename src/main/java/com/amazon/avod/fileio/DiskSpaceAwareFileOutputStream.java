package com.amazon.avod.fileio;

import com.google.common.base.Preconditions;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.annotation.Nonnull;

/**
 * Writes to the wrapped file stream; a write that fails is rethrown as a {@link DiskFullIOException}
 * when the disk has no room for it, else as a {@link DiskIOException}.
 */
public class DiskSpaceAwareFileOutputStream extends FilterOutputStream {
    private final String mPath;

    /**
     * @param out the stream writing the file
     * @param path path of the file, to look up its disk's free space
     */
    public DiskSpaceAwareFileOutputStream(@Nonnull final OutputStream out, @Nonnull final String path) {
        super(Preconditions.checkNotNull(out, "out"));
        mPath = Preconditions.checkNotNull(path, "path");
    }

    @Override
    public void write(final int b) throws IOException {
        try {
            out.write(b);
        } catch (final IOException e) {
            DiskUtils.parseRethrowFileWriteIOException(e, mPath, 1);
        }
    }

    @Override
    public void write(@Nonnull final byte[] b, final int off, final int len) throws IOException {
        try {
            out.write(b, off, len);
        } catch (final IOException e) {
            DiskUtils.parseRethrowFileWriteIOException(e, mPath, len);
        }
    }

    @Override
    public void flush() throws IOException {
        try {
            out.flush();
        } catch (final IOException e) {
            DiskUtils.parseRethrowFileWriteIOException(e, mPath, 0);
        }
    }
}
