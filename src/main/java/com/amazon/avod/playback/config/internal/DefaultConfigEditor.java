/*
 * Implements ConfigEditor over a SharedPreferences file that is fetched lazily and then reused.
 * Typed reads wrap the preferences call so that any exception is logged and the caller's default
 * returned; one example is a ClassCastException when a key holds a different type. Each
 * string-taking setter parses its text and delegates to the typed setter, so text that fails to
 * parse is logged and nothing is written. Writes use apply, which updates the in-memory map at
 * once and persists in the background.
 */
package com.amazon.avod.playback.config.internal;

import android.content.SharedPreferences;
import android.util.Log;

import com.amazon.avod.playback.config.ConfigEditor;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Implementation of a ConfigEditor that backs onto {@link SharedPreferences}.
 * The underlying shared preference is supplied via a java {@link Supplier} to ensure it is only retrieved when it is required.
 */
public final class DefaultConfigEditor implements ConfigEditor {

    /**
     * Underlying Preference Provider.
     */
    private final Supplier<SharedPreferences> mSharedPreferences;

    /**
     * Constructs a new editor using a {@link Supplier}.
     *
     * @param supplier supplies the underlying {@link SharedPreferences} store required.
     */
    DefaultConfigEditor(@Nonnull final Supplier<SharedPreferences> supplier) {
        // memoize calls the supplier only on the first get, so constructing the editor does no
        // preferences lookup.
        mSharedPreferences = Suppliers.memoize(supplier);
    }

    @Override
    public SharedPreferences getSharedPreferences() {
        return mSharedPreferences.get();
    }

    @Override
    public int getIntConfig(@Nonnull final String key, final int defaultValue) {
        // Seeding result with the default keeps it as the return value if getInt throws, and
        // handleReadException logs that same value.
        int result = defaultValue;
        try {
            // For example, a key stored as the string "5" makes getInt throw ClassCastException,
            // so the call returns defaultValue and logs.
            result = mSharedPreferences.get().getInt(key, defaultValue);
        } catch (Exception e) {
            handleReadException(e, key, result);
        }
        return result;
    }

    @Override
    public float getFloatConfig(@Nonnull final String key, final float defaultValue) {
        float result = defaultValue;
        try {
            result = mSharedPreferences.get().getFloat(key, defaultValue);
        } catch (Exception e) {
            handleReadException(e, key, result);
        }
        return result;
    }

    @Override
    public long getLongConfig(@Nonnull final String key, final long defaultValue) {
        long result = defaultValue;
        try {
            result = mSharedPreferences.get().getLong(key, defaultValue);
        } catch (Exception e) {
            handleReadException(e, key, result);
        }
        return result;
    }

    @Override
    public boolean getBooleanConfig(@Nonnull final String key, final boolean defaultValue) {
        boolean result = defaultValue;
        try {
            result = mSharedPreferences.get().getBoolean(key, defaultValue);
        } catch (Exception e) {
            handleReadException(e, key, result);
        }
        return result;
    }

    @Override
    public String getStringConfig(@Nonnull final String key, @Nullable final String defaultValue) {
        // The default may be null, in which case a missing key returns null.
        String result = defaultValue;
        try {
            result = mSharedPreferences.get().getString(key, defaultValue);
        } catch (Exception e) {
            handleReadException(e, key, result);
        }
        return result;
    }

    @Override
    public void setIntConfig(final String key, final String valueToSetString) {
        try {
            // Text like "abc", "3000000000" (beyond int range) or null makes parseInt throw. The
            // exception is logged and any stored value stays unchanged.
            setIntConfig(key, Integer.parseInt(valueToSetString));
        } catch (NumberFormatException e) {
            handleWriteException(e, key);
        }
    }

    @Override
    public void setIntConfig(final String key, int valueToSet) {
        final SharedPreferences.Editor editor = mSharedPreferences.get().edit();
        editor.putInt(key, valueToSet);
        // apply returns before the disk write completes; readers of the same preferences instance
        // see the new value immediately.
        editor.apply();
    }

    @Override
    public void setFloatConfig(final String key, final String valueToSetString) {
        try {
            setFloatConfig(key, Float.parseFloat(valueToSetString));
        } catch (NumberFormatException e) {
            handleWriteException(e, key);
        }
    }

    @Override
    public void setFloatConfig(final String key, float valueToSet) {
        final SharedPreferences.Editor editor = mSharedPreferences.get().edit();
        editor.putFloat(key, valueToSet);
        editor.apply();
    }

    @Override
    public void setLongConfig(final String key, final String valueToSetString) {
        // Long.parseLong accepts the full 64-bit range, so "3000000000" succeeds here, unlike in
        // the int setter.
        try {
            setLongConfig(key, Long.parseLong(valueToSetString));
        } catch (NumberFormatException e) {
            handleWriteException(e, key);
        }
    }

    @Override
    public void setLongConfig(final String key, long valueToSet) {
        final SharedPreferences.Editor editor = mSharedPreferences.get().edit();
        editor.putLong(key, valueToSet);
        editor.apply();
    }

    @Override
    public void setBooleanConfig(final String key, final String valueToSetString) {
        try {
            // Boolean.parseBoolean yields true only for "true" in any letter case. Every other
            // text, including null, stores false instead of failing.
            setBooleanConfig(key, Boolean.parseBoolean(valueToSetString));
        } catch (NumberFormatException e) {
            handleWriteException(e, key);
        }
    }

    @Override
    public void setBooleanConfig(final String key, boolean valueToSet) {
        final SharedPreferences.Editor editor = mSharedPreferences.get().edit();
        editor.putBoolean(key, valueToSet);
        editor.apply();
    }

    @Override
    public void setStringConfig(final String key, final String valueToSet) {
        final SharedPreferences.Editor editor = mSharedPreferences.get().edit();
        // Writing null through putString removes the key, so later reads return their defaults.
        editor.putString(key, valueToSet);
        editor.apply();
    }

    @Override
    public void remove(@Nonnull final String key) {
        final SharedPreferences.Editor editor = mSharedPreferences.get().edit();
        editor.remove(key);
        editor.apply();
    }

    @Override
    public boolean contains(@Nonnull final String key) {
        return mSharedPreferences.get().contains(key);
    }

    @Override
    public Map<String, Object> getAll() {
        // The map holds each value in its stored type: Integer, Float, Long, Boolean, String or
        // Set<String>. The cast changes only the declared value type.
        return (Map<String, Object>) this.getSharedPreferences().getAll();
    }

    /**
     * Handle read exception by logging it and fall back to returning the default value.
     * @param <V>           Type of the default value
     * @param exception     Caught exception
     * @param key           Key the value was being fetched for
     * @param defaultValue  Default value to return on exception
     */
    private <V> void handleReadException(final Throwable exception, @Nonnull final String key, @Nullable final V defaultValue) {
        // The message embeds this editor's toString, so the log shows which preferences supplier
        // was in use.
        Log.e(this.getClass().getSimpleName(),
                String.format("Exception %s caught in %s while reading secure storage for key=[%s]. " + "Returning defaultValue=[%s].",
                        exception.getLocalizedMessage(), this, key, defaultValue));
    }

    /**
     * Handle write exception by logging it.
     * @param exception     Caught exception
     * @param key           Key the value was being written for
     */
    private void handleWriteException(final Throwable exception, @Nonnull final String key) {
        Log.e(this.getClass().getSimpleName(),
                String.format("Exception %s caught in %s while writing secure storage for key=[%s].", exception.getLocalizedMessage(), this, key));
    }

    @Override
    public String toString() {
        // Formats the supplier's own string form, not the stored values.
        return String.format("Prefs[%s]", mSharedPreferences);
    }
}
