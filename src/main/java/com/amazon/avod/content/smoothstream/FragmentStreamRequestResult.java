package com.amazon.avod.content.smoothstream;

import java.nio.ByteBuffer;

import javax.annotation.Nonnull;

/**
 * A fragment handed out for a fragment request: its data, its length in the buffer and the URI it was served for.
 * The requester gives it back (releaseFragment) once the data has been read.
 */
public interface FragmentStreamRequestResult {
    /**
     * The URI that was asked for; the served fragment ({@link #getResponseURI()}) may differ from it.
     */
    @Nonnull
    SmoothStreamingURI getRequestedURI();

    @Nonnull
    SmoothStreamingURI getResponseURI();

    @Nonnull
    ByteBuffer getByteBuffer();

    int getFragmentLength();
}
