package com.amazon.avod.session;

import android.content.Context;

import java.util.concurrent.ExecutionException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Retrieves the session ID that {@link SessionManager} attaches to service calls.
 */
public interface SessionRetriever {
    /**
     * Prepares the retriever; called once before the first {@link #retrieveSessionId()}.
     */
    void initialize(@Nonnull Context context);

    /**
     * @return the session ID, or null where the retriever has none to give.
     */
    @Nullable
    String retrieveSessionId() throws InterruptedException, ExecutionException;
}
