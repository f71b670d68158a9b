/*
 * Serves configuration values read-only from lazily obtained SharedPreferences. Each typed getter
 * reads text through getStringConfig and then parses it, so a missing key or a failed read yields
 * the caller's default. The numeric getters also fall back to the default when the text won't
 * parse. Every setter and remove throw UnsupportedOperationException.
 */
package com.amazon.avod.playback.config.internal;

import android.content.SharedPreferences;

import com.amazon.avod.playback.config.ConfigEditor;
import com.amazon.avod.playback.util.DLog;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A read-only {@link ConfigEditor} backed by lazily loaded shared preferences.
 */
public class ServerConfigEditor implements ConfigEditor {

    private final Supplier<SharedPreferences> mSharedPrefSupplier;

    ServerConfigEditor(final Supplier<SharedPreferences> sharedPrefSupplier) {
        // Guava's memoize runs the wrapped supplier at most once, on first use, thread-safely;
        // every later read reuses the same SharedPreferences.
        mSharedPrefSupplier = Suppliers.memoize(sharedPrefSupplier);
    }
    
    @Override
    public SharedPreferences getSharedPreferences() {
        return mSharedPrefSupplier.get();
    }
    
    @Override
    public int getIntConfig(final String key, final int defaultValue) {
        int value = defaultValue;
        try {
            // The default is passed as text, so a missing key returns a string that parses back to
            // the same number; for example, default 5 gives "5" and then 5.
            final String stringValue = getStringConfig(key, Integer.toString(defaultValue));
            value = Integer.parseInt(stringValue);
        } catch (final NumberFormatException e) {
            // Non-numeric text such as "abc", or an out-of-range value such as "3000000000",
            // leaves value at defaultValue and is only logged.
            handleParseException(e, key, defaultValue);
        }
        return value;
    }

    @Override
    public float getFloatConfig(final String key, final float defaultValue) {
        float value = defaultValue;
        try {
            final String stringValue = getStringConfig(key, Float.toString(defaultValue));
            // parseFloat accepts forms such as "1e3" and "NaN", so these stored values are
            // returned as parsed rather than replaced by the default.
            value = Float.parseFloat(stringValue);
        } catch (final NumberFormatException e) {
            handleParseException(e, key, defaultValue);
        }
        return value;
    }

    @Override
    public long getLongConfig(final String key, final long defaultValue) {
        long value = defaultValue;
        try {
            final String stringValue = getStringConfig(key, Long.toString(defaultValue));
            value = Long.parseLong(stringValue);
        } catch (final NumberFormatException e) {
            handleParseException(e, key, defaultValue);
        }
        return value;
    }

    @Override
    public boolean getBooleanConfig(final String key, final boolean defaultValue) {
        final String stringValue = getStringConfig(key, Boolean.toString(defaultValue));
        // This cannot fail to parse. parseBoolean returns true only for "true" in any letter case,
        // so stored text such as "yes" or "1" yields false, not defaultValue.
        return Boolean.parseBoolean(stringValue);
    }

    @Override
    public String getStringConfig(final String key, final String defaultValue) {
        String value = defaultValue;

        try {
            // Any exception from getting or reading the preferences is caught and logged, and
            // defaultValue is returned; this includes the ClassCastException thrown when the key
            // holds a non-string value.
            value = mSharedPrefSupplier.get().getString(key, defaultValue);
        } catch (final Exception ex) {
            handleReadException(ex, key, defaultValue);
        }

        return value;
    }

    @Override
    public void setIntConfig(final String key, final String value) {
        // This editor never writes: each mutator throws.
        throw new UnsupportedOperationException("Cannot modify a server config value");
    }

    @Override
    public void setIntConfig(final String key, final int value) {
        throw new UnsupportedOperationException("Cannot modify a server config value");
    }

    @Override
    public void setFloatConfig(final String key, final String value) {
        throw new UnsupportedOperationException("Cannot modify a server config value");
    }

    @Override
    public void setFloatConfig(final String key, final float value) {
        throw new UnsupportedOperationException("Cannot modify a server config value");
    }

    @Override
    public void setLongConfig(final String key, final String value) {
        throw new UnsupportedOperationException("Cannot modify a server config value");
    }

    @Override
    public void setLongConfig(final String key, final long value) {
        throw new UnsupportedOperationException("Cannot modify a server config value");
    }

    @Override
    public void setBooleanConfig(final String key, final String value) {
        throw new UnsupportedOperationException("Cannot modify a server config value");
    }

    @Override
    public void setBooleanConfig(final String key, final boolean value) {
        throw new UnsupportedOperationException("Cannot modify a server config value");
    }

    @Override
    public void setStringConfig(final String key, final String value) {
        throw new UnsupportedOperationException("Cannot modify a server config value");
    }

    @Override
    public void remove(final String key) {
        throw new UnsupportedOperationException("Cannot modify a server config value");
    }

    @Override
    public boolean contains(final String key) {
        // Unlike getStringConfig, contains and getAll do not catch exceptions, so a failing
        // supplier or read reaches the caller.
        return mSharedPrefSupplier.get().contains(key);
    }

    @Override
    public Map<String, Object> getAll() {
        // The unchecked cast only reinterprets Map<String, ?> as Map<String, Object>; no copy is
        // made.
        return (Map<String, Object>) getSharedPreferences().getAll();
    }
    
    /**
     * It only logs, leaving the caller to return its default, and it is protected so subclasses
     * can report read failures in the same format.
     */
    protected void handleReadException(@Nonnull final Throwable ex, @Nonnull final String key, @Nullable final Object defaultValue) {
        final String msgFormat = "%s Exception %s caught in %s while reading secure storage for key=[%s]. Returning defaultValue=[%s].";
        DLog.errorf(String.format(msgFormat, this.getClass().getSimpleName(), ex.getLocalizedMessage(), this, key, defaultValue));
    }

    private void handleParseException(@Nonnull final NumberFormatException ex, @Nonnull final String key, @Nullable final Object defaultValue) {
        final String msgFormat = "%s Exception %s caught in %s while parsing key=[%s] from a string. Returning defaultValue=[%s].";
        DLog.errorf(String.format(msgFormat, this.getClass().getSimpleName(), ex.getLocalizedMessage(), this, key, defaultValue));
    }

    @Override
    public String toString() {
        // Formats the supplier, not the stored values. The log messages pass this editor as an
        // argument, so their output shows Prefs[...] with the supplier inside.
        return String.format("Prefs[%s]", mSharedPrefSupplier);
    }
}
