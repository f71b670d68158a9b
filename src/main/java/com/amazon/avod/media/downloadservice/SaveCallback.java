package com.amazon.avod.media.downloadservice;

import com.amazon.avod.media.framework.error.MediaException;

import java.io.InputStream;

/**
 * Stores the body of a finished download.
 */
public interface SaveCallback {
    /**
     * @param inputStream the downloaded body; it is closed by the download service after this returns.
     * @param contentLength the body's length in bytes.
     */
    void save(InputStream inputStream, int contentLength) throws MediaException;
}
