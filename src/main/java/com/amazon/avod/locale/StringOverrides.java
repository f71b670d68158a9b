package com.amazon.avod.locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Replacement texts for the app's string resources in the current locale. Each lookup answers null
 * when the resource has no override.
 */
public interface StringOverrides {
    @Nullable
    String getStringOverride(int resId);

    @Nullable
    String getStringOverride(int resId, @Nonnull Object... formatArgs);

    @Nullable
    String getQuantityStringOverride(int resId, int quantity);

    @Nullable
    String getQuantityStringOverride(int resId, int quantity, @Nonnull Object... formatArgs);
}
