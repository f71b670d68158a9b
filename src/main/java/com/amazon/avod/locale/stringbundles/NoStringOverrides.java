/*
 * Stands in when no overrides apply: each of the four lookups returns null, which callers such as
 * StringInjectingResources treat as "use the packaged string".
 */
package com.amazon.avod.locale.stringbundles;

import com.amazon.avod.locale.StringOverrides;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The overrides used while no string bundle is had: no resource is overridden.
 */
public class NoStringOverrides implements StringOverrides {
    /**
     * Ignores the resource ID; the null return is the whole behaviour.
     */
    @Nullable
    @Override
    public String getStringOverride(final int resId) {
        return null;
    }

    @Nullable
    @Override
    public String getStringOverride(final int resId, @Nonnull final Object... formatArgs) {
        return null;
    }

    @Nullable
    @Override
    public String getQuantityStringOverride(final int resId, final int quantity) {
        return null;
    }

    @Nullable
    @Override
    public String getQuantityStringOverride(final int resId, final int quantity, @Nonnull final Object... formatArgs) {
        return null;
    }
}
