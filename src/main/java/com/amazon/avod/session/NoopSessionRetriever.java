package com.amazon.avod.session;

import android.content.Context;

import java.util.concurrent.ExecutionException;

import javax.annotation.Nonnull;

/**
 * A no-op implementation of {@link SessionRetriever} that does not retrieve session IDs.
 */
public class NoopSessionRetriever implements SessionRetriever {

    @Override
    public void initialize(@Nonnull final Context context) {
        // no-op
    }

    @Override
    public String retrieveSessionId() throws InterruptedException, ExecutionException {
        // Always null. SessionManager stores this as the session ID and counts it as a success.
        return null;
    }

}
