package com.amazon.avod.content.smoothstream;

import com.amazon.avod.content.ContentSessionContext;

import javax.annotation.Nonnull;

/**
 * Told of every fragment a fragment stream reads, so the frame rate of the stream can be reported.
 */
public interface FpsReporterInterface {
    void processFragment(@Nonnull ContentSessionContext context, @Nonnull SmoothStreamingURI responseUri,
            @Nonnull Fragment fragment);
}
