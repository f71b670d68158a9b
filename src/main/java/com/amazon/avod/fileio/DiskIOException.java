/*
 * Base type for failed disk reads and writes: an IOException with a message and, optionally, the
 * cause, so callers can tell disk errors apart.
 */
package com.amazon.avod.fileio;

import java.io.IOException;

import javax.annotation.Nullable;

/**
 * A read or write of the disk failed.
 */
public class DiskIOException extends IOException {
    private static final long serialVersionUID = 1L;

    public DiskIOException(@Nullable final String message) {
        super(message);
    }

    public DiskIOException(@Nullable final String message, @Nullable final Throwable cause) {
        super(message, cause);
    }
}
