/*
 * Pairs a URI with a string identifier, using the decimal form of the URI's hash code when no
 * identifier is given.
 */
package com.amazon.avod.media.framework.uriproxy;

import android.text.TextUtils;

import com.google.common.base.Preconditions;

import java.net.URI;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class EnhancedURI {
    @Nonnull
    private final URI mURI;

    @Nonnull
    private final String mIdentifier;

    public EnhancedURI(@Nonnull final URI URI) {
        this(URI, null);
    }

    public EnhancedURI(@Nonnull final URI URI, @Nullable final String identifier) {
        mURI = Preconditions.checkNotNull(URI, "URI");
        // Null and empty identifiers both take the fallback, so an identifier of "" yields
        // Integer.toString(URI.hashCode()) rather than an empty string.
        if (TextUtils.isEmpty(identifier)) {
            mIdentifier = Integer.toString(URI.hashCode());
        } else {
            mIdentifier = identifier;
        }
    }

    @Nonnull
    public URI getURI() {
        return mURI;
    }

    @Nonnull
    public String getIdentifier() {
        return mIdentifier;
    }
}
