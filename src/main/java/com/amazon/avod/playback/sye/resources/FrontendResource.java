/*
 * Immutable pair of a frontend URL and its credential. Both must be non-null when it is built, so
 * the getters never return null.
 */
package com.amazon.avod.playback.sye.resources;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * A simple data class to hold frontend url and credential data.
 */
public class FrontendResource {
    private final String mUrl;
    private final String mCredential;

    /**
     * A null argument throws NullPointerException, and no object is created.
     */
    public FrontendResource(@Nonnull final String url, @Nonnull final String credential) {
        mUrl = Preconditions.checkNotNull(url);
        mCredential = Preconditions.checkNotNull(credential, "credential");
    }

    public @Nonnull String getUrl() {
        return mUrl;
    }

    public @Nonnull String getCredential() {
        return mCredential;
    }
}
