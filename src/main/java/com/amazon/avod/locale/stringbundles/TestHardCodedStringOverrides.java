package com.amazon.avod.locale.stringbundles;

import android.content.Context;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Test overrides, switched on by the localization config: every string that the service could
 * override shows its resource entry name instead, so testers see which texts are overridable.
 */
class TestHardCodedStringOverrides extends ResourceBasedStringOverrides {
    TestHardCodedStringOverrides(@Nonnull final Context context) {
        super(context);
    }

    @Nullable
    @Override
    public String getStringOverride(final int resId) {
        return getASTResourceEntryName(resId, PROHIBIT_FORMAT_STRING);
    }

    @Nullable
    @Override
    public String getStringOverride(final int resId, @Nonnull final Object... formatArgs) {
        return getASTResourceEntryName(resId, ALLOW_FORMAT_STRING);
    }

    @Nullable
    @Override
    public String getQuantityStringOverride(final int resId, final int quantity) {
        return getASTResourceEntryName(resId, quantity, PROHIBIT_FORMAT_STRING);
    }

    @Nullable
    @Override
    public String getQuantityStringOverride(final int resId, final int quantity, @Nonnull final Object... formatArgs) {
        return getASTResourceEntryName(resId, quantity, ALLOW_FORMAT_STRING);
    }
}
