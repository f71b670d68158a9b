package amazon.android.config.internal;

import amazon.android.config.ConfigEditor;

import android.content.SharedPreferences;
import android.util.Log;

import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * POJO ConfigEditor that saves its values in a {@link SharedPreferences}.  All set operations are
 * completed asynchronously.
 *
 */
public final class DefaultConfigEditor implements ConfigEditor {

    /**
     * Boolean that represents if the first read has already been recorded by the profiler.
     */
    volatile boolean mFirstReadComplete = false;

    /**
     * Injected {@link Supplier} for the {@link SharedPreferences} instance managed by this {@link ConfigEditor}.
     * <p>
     * The injected {@link Supplier} is memoized here so that the underlying {@link SharedPreferences} is only
     * ever requested once.
     */
    private final Supplier<SharedPreferences> mSharedPreferences;

    /**
     * The injected name for this {@link SharedPreferences} storage, used for profiler trace names.
     */
    private final String mName;

    /**
     * Create a new {@link DefaultConfigEditor}.
     *
     * @param preferences supplier of the {@link SharedPreferences} instance to manage.
     * @param name which represents this {@link ConfigEditor} for logging and metric name.  May not be {@code null}.
     */
    public DefaultConfigEditor(@Nonnull final Supplier<SharedPreferences> preferences,
                               @Nonnull final String name) {
        mSharedPreferences = Suppliers.memoize(preferences);
        mName = Preconditions.checkNotNull(name, "name");
    }

    @Override
    public SharedPreferences getSharedPreferences() {
        return mSharedPreferences.get();
    }

    @Override
    public int getIntConfig(final String key, final int defaultValue) {

        TraceKey traceKey = null;

        if (!mFirstReadComplete) {
            // Trace the first read of the shared preferences
            traceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, "SharedPreferences:FirstRead:%s", mName);
        }

        try {
            return mSharedPreferences.get().getInt(key, defaultValue);
        } catch (final Exception e) {
            handleReadException(e, key, defaultValue);
        } finally {
            Profiler.endTrace(traceKey);
            mFirstReadComplete = true;
        }

        return defaultValue;
    }

    @Override
    public float getFloatConfig(final String key, final float defaultValue) {
        TraceKey traceKey = null;

        if (!mFirstReadComplete) {
            // Trace the first read of the shared preferences
            traceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, "SharedPreferences:FirstRead:%s", mName);
        }

        try {
            return mSharedPreferences.get().getFloat(key, defaultValue);
        } catch (final Exception e) {
            handleReadException(e, key, defaultValue);
        } finally {
            Profiler.endTrace(traceKey);
            mFirstReadComplete = true;
        }

        return defaultValue;
    }

    @Override
    public long getLongConfig(final String key, final long defaultValue) {
        TraceKey traceKey = null;

        if (!mFirstReadComplete) {
            // Trace the first read of the shared preferences
            traceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, "SharedPreferences:FirstRead:%s", mName);
        }

        try {
            return mSharedPreferences.get().getLong(key, defaultValue);
        } catch (final Exception e) {
            handleReadException(e, key, defaultValue);
        } finally {
            Profiler.endTrace(traceKey);
            mFirstReadComplete = true;
        }

        return defaultValue;
    }

    @Override
    public boolean getBooleanConfig(final String key, final boolean defaultValue) {
        TraceKey traceKey = null;

        if (!mFirstReadComplete) {
            // Trace the first read of the shared preferences
            traceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, "SharedPreferences:FirstRead:%s", mName);
        }

        try {
            return mSharedPreferences.get().getBoolean(key, defaultValue);
        } catch (final Exception e) {
            handleReadException(e, key, defaultValue);
        } finally {
            Profiler.endTrace(traceKey);
            mFirstReadComplete = true;
        }

        return defaultValue;
    }

    @Override
    public String getStringConfig(final String key, final String defaultValue) {
        TraceKey traceKey = null;

        if (!mFirstReadComplete) {
            // Trace the first read of the shared preferences
            traceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, "SharedPreferences:FirstRead:%s", mName);
        }

        try {
            return mSharedPreferences.get().getString(key, defaultValue);
        } catch (final Exception e) {
            handleReadException(e, key, defaultValue);
        } finally {
            Profiler.endTrace(traceKey);
            mFirstReadComplete = true;
        }

        return defaultValue;
    }

    @Override
    public void setIntConfig(final String key, final String value) {
        try {
            setIntConfig(key, Integer.parseInt(value));
        } catch (final NumberFormatException e) {
            handleWriteException(e, key);
        }
    }

    @Override
    public void setIntConfig(final String key, final int value) {
        final SharedPreferences.Editor editor = mSharedPreferences.get().edit();
        editor.putInt(key, value);
        editor.apply();
    }

    @Override
    public void setFloatConfig(final String key, final String value) {
        try {
            setFloatConfig(key, Float.parseFloat(value));
        } catch (final NumberFormatException e) {
            handleWriteException(e, key);
        }
    }

    @Override
    public void setFloatConfig(final String key, final float value) {
        final SharedPreferences.Editor editor = mSharedPreferences.get().edit();
        editor.putFloat(key, value);
        editor.apply();
    }

    @Override
    public void setLongConfig(final String key, final String value) {
        try {
            setLongConfig(key, Long.parseLong(value));
        } catch (final NumberFormatException e) {
            handleWriteException(e, key);
        }
    }

    @Override
    public void setLongConfig(final String key, final long value) {
        final SharedPreferences.Editor editor = mSharedPreferences.get().edit();
        editor.putLong(key, value);
        editor.apply();
    }

    @Override
    public void setBooleanConfig(final String key, final String value) {
        try {
            setBooleanConfig(key, Boolean.parseBoolean(value));
        } catch (final NumberFormatException e) {
            handleWriteException(e, key);
        }
    }

    @Override
    public void setBooleanConfig(final String key, final boolean value) {
        final SharedPreferences.Editor editor = mSharedPreferences.get().edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    @Override
    public void setStringConfig(final String key, final String value) {
        final SharedPreferences.Editor editor = mSharedPreferences.get().edit();
        editor.putString(key, value);
        editor.apply();
    }

    @Override
    public void remove(final String key) {
        final SharedPreferences.Editor editor = mSharedPreferences.get().edit();
        editor.remove(key);
        editor.apply();
    }

    @Override
    public boolean contains(final String key) {
        TraceKey traceKey = null;

        if (!mFirstReadComplete) {
            // Trace the first read of the shared preferences
            traceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, "SharedPreferences:FirstRead:%s", mName);
        }

        try {
            return mSharedPreferences.get().contains(key);
        } finally {
            Profiler.endTrace(traceKey);
            mFirstReadComplete = true;
        }
    }

    @Override
    public Map<String, Object> getAll() {
        TraceKey traceKey = null;

        if (!mFirstReadComplete) {
            // Trace the first read of the shared preferences
            traceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, "SharedPreferences:FirstRead:%s", mName);
        }

        try {
            return (Map<String, Object>) getSharedPreferences().getAll();
        } finally {
            Profiler.endTrace(traceKey);
            mFirstReadComplete = true;
        }
    }

    /**
     * Handler for exceptions thrown when attempting to read from {@link SharedPreferences}.
     */
    private void handleReadException(final Throwable throwable, final String key, final Object defaultValue) {
        Log.e(getClass().getSimpleName(), String.format(
                "Exception %s caught in %s while reading secure storage for key=[%s]. Returning " + "defaultValue=[%s].",
                throwable.getLocalizedMessage(), this, key, defaultValue));
    }

    /**
     * Handler for exceptions thrown when attempting to write to {@link SharedPreferences}.
     * Logs the error; nothing is written.
     */
    private void handleWriteException(final Throwable throwable, final String key) {
        Log.e(getClass().getSimpleName(), String.format(
                "Exception %s caught in %s while writing secure storage for key=[%s].",
                throwable.getLocalizedMessage(), this, key));
    }

    @Override
    public String toString() {
        return String.format("Prefs[%s]", mSharedPreferences);
    }
}
