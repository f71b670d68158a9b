package com.amazon.avod.fileio;

import java.util.Locale;

import javax.annotation.Nullable;

/**
 * A write to the disk failed because the disk has no room left for it.
 */
public class DiskFullIOException extends DiskIOException {
    private static final long serialVersionUID = 1L;

    public DiskFullIOException(@Nullable final String message) {
        super(message);
    }

    /**
     * @param requiredBytes size of the write that failed
     * @param freeBytes free space of the disk when it failed
     * @param message message of the failure
     */
    public DiskFullIOException(final long requiredBytes, final long freeBytes, @Nullable final String message) {
        super(String.format(Locale.US, "%s (write of %d bytes, %d bytes free)", message, requiredBytes, freeBytes));
    }
}
