package com.amazon.avod.userdownload;

/**
 * Thrown when the download action data from the service can't be made into a
 * {@link DownloadAction}.
 */
public class DownloadActionException extends Exception {
    public DownloadActionException(final String message) {
        super(message);
    }
}
