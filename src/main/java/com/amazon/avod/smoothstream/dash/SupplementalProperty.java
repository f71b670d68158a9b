/*
 * Holds an immutable pair of non-null strings, the scheme id URI and the value of a descriptor;
 * both are checked when the object is built and exposed through getters and a debug string.
 */
package com.amazon.avod.smoothstream.dash;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * A SupplementalProperty descriptor of a DASH manifest: its scheme and value.
 */
public class SupplementalProperty {
    private final String mSchemeIdUri;
    private final String mValue;

    /**
     * Both arguments are checked here, so the getters can promise non-null results; a null
     * argument throws NullPointerException naming that argument.
     */
    public SupplementalProperty(@Nonnull final String schemeIdUri, @Nonnull final String value) {
        mSchemeIdUri = Preconditions.checkNotNull(schemeIdUri, "schemeIdUri");
        mValue = Preconditions.checkNotNull(value, "value");
    }

    @Nonnull
    public String getSchemeIdUri() {
        return mSchemeIdUri;
    }

    @Nonnull
    public String getValue() {
        return mValue;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("schemeIdUri", mSchemeIdUri).add("value", mValue).toString();
    }
}
