/*
 * Resources subclass that asks the current locale's StringOverrides first and falls back to the
 * packaged resources only when the override is null. getText and both getString forms are
 * redirected; other lookups reach the packaged resources unchanged.
 */
package com.amazon.avod.locale.stringbundles;

import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.amazon.avod.locale.Localization;
import com.amazon.avod.locale.StringOverrides;

import javax.annotation.Nonnull;

/**
 * {@link Resources} that answer string look-ups with the service-vended string overrides of the
 * current application locale, and with the packaged strings where there is no override.
 */
public class StringInjectingResources extends Resources {

    /**
     * Takes the same assets, metrics and configuration as a plain Resources.
     */
    public StringInjectingResources(@Nonnull final AssetManager assets,
                                    @Nonnull final DisplayMetrics metrics,
                                    @Nonnull final Configuration config) {
        super(assets, metrics, config);
    }

    @Override
    @Nonnull
    public CharSequence getText(final int id) {
        final String override = getOverrides().getStringOverride(id);
        // A non-null override wins even when it is an empty string.
        return override != null ? override : super.getText(id);
    }

    @Override
    @Nonnull
    public String getString(final int id) {
        final String override = getOverrides().getStringOverride(id);
        return override != null ? override : super.getString(id);
    }

    @Override
    @Nonnull
    public String getString(final int id, final Object... formatArgs) {
        // The format arguments go to the override lookup as well, so a returned override is used
        // as is and is not formatted again here.
        final String override = getOverrides().getStringOverride(id, formatArgs);
        return override != null ? override : super.getString(id, formatArgs);
    }

    /**
     * Looked up again on every call, so overrides swapped in Localization after a locale change
     * apply without rebuilding this object.
     */
    @Nonnull
    private static StringOverrides getOverrides() {
        return Localization.getInstance().getCurrentApplicationLocaleStringOverrides();
    }
}
