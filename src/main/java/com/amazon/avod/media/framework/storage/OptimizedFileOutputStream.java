package com.amazon.avod.media.framework.storage;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import javax.annotation.Nonnull;

/**
 * A file output stream that writes through a buffer, so copying a stream in small reads does not
 * make a system call for each of them.
 */
class OptimizedFileOutputStream extends BufferedOutputStream {
    private static final int BUFFER_SIZE_BYTES = 64 * 1024;

    OptimizedFileOutputStream(@Nonnull final File file) throws FileNotFoundException {
        super(new FileOutputStream(file), BUFFER_SIZE_BYTES);
    }
}
