/*
 * Wraps an Android SharedPreferences so that each read, edit and listener call is passed unchanged
 * to the wrapped instance. The static wrap factory is the only way to get one, since the
 * constructor is private. It skips null and already-wrapped preferences, so wrapping twice never
 * nests one proxy inside another.
 */
package amazon.android.app;

import android.content.SharedPreferences;

import com.google.common.base.Preconditions;

import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A {@link SharedPreferences} that hands every call to the preferences it wraps, so that every
 * preferences file handed out by the app's components is reached through one type.
 */
public class SharedPreferencesProxy implements SharedPreferences {

    /**
     * The wrapped preferences; every overridden method reads from or writes through it, and it is
     * fixed at construction.
     */
    private final SharedPreferences mDelegate;

    /**
     * Wraps the given preferences; preferences already wrapped are returned as they are.
     */
    @Nullable
    public static SharedPreferences wrap(@Nullable final SharedPreferences preferences) {
        // Null passes through as null, and a proxy comes back as the same object, so callers can
        // wrap any preferences they are handed without checking first.
        if (preferences == null || preferences instanceof SharedPreferencesProxy) {
            return preferences;
        }
        return new SharedPreferencesProxy(preferences);
    }

    private SharedPreferencesProxy(@Nonnull final SharedPreferences delegate) {
        // Fails with a NullPointerException naming "delegate" if reached with null, though wrap
        // never passes null here.
        mDelegate = Preconditions.checkNotNull(delegate, "delegate");
    }

    @Override
    public Map<String, ?> getAll() {
        return mDelegate.getAll();
    }

    @Override
    public String getString(final String key, final String defValue) {
        return mDelegate.getString(key, defValue);
    }

    @Override
    public Set<String> getStringSet(final String key, final Set<String> defValues) {
        return mDelegate.getStringSet(key, defValues);
    }

    @Override
    public int getInt(final String key, final int defValue) {
        return mDelegate.getInt(key, defValue);
    }

    @Override
    public long getLong(final String key, final long defValue) {
        return mDelegate.getLong(key, defValue);
    }

    @Override
    public float getFloat(final String key, final float defValue) {
        return mDelegate.getFloat(key, defValue);
    }

    @Override
    public boolean getBoolean(final String key, final boolean defValue) {
        return mDelegate.getBoolean(key, defValue);
    }

    @Override
    public boolean contains(final String key) {
        return mDelegate.contains(key);
    }

    @Override
    public Editor edit() {
        // Returns the wrapped preferences' own editor, so commits and applies made through it go
        // straight to the wrapped file and bypass this class.
        return mDelegate.edit();
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(final OnSharedPreferenceChangeListener listener) {
        mDelegate.registerOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(final OnSharedPreferenceChangeListener listener) {
        mDelegate.unregisterOnSharedPreferenceChangeListener(listener);
    }
}
