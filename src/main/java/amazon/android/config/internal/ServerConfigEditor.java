/*
 * Exposes a SharedPreferences store as a read-only ConfigEditor: every getter reads through
 * getStringConfig or the preferences directly, and every setter and remove throws
 * UnsupportedOperationException. Int, float, long and boolean values are read as strings and
 * parsed, so the store is expected to hold strings. When a key is absent, the default is turned
 * into a string and parsed back. Read and parse failures are logged and the caller's default is
 * returned, and the first reads of an instance are wrapped in a profiler trace.
 */
package amazon.android.config.internal;

import amazon.android.config.ConfigEditor;

import android.content.SharedPreferences;

import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.util.DLog;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.util.Map;

/**
 * A {@link ConfigEditor} backed by SharedPreferences which is only readable.
 */
public class ServerConfigEditor implements ConfigEditor {


    /**
     * The injected {@link Supplier} for the {@link SharedPreferences} instance managed by this {@link ConfigEditor}.
     * <p>
     * The injected {@link Supplier} is memoized here so that the underlying {@link SharedPreferences} is only
     * ever requested once.
     */
    private final Supplier<SharedPreferences> mSharedPrefSupplier;

    /**
     * Boolean that represents if the first read has already been recorded by the profiler.
     */
    volatile boolean mFirstReadComplete = false;

    /**
     * Package-private, so instances are created inside this package; memoizing the supplier means
     * the preferences are fetched once and then shared by all reads.
     */
    ServerConfigEditor(final Supplier<SharedPreferences> supplier) {
        mSharedPrefSupplier = Suppliers.memoize(supplier);
    }

    @Override
    public SharedPreferences getSharedPreferences() {
        return mSharedPrefSupplier.get();
    }

    @Override
    public int getIntConfig(final String key, final int defaultValue) {
        TraceKey traceKey = null;

        // The flag is set only in finally, so the trace covers the whole first read, including the
        // string lookup and the parse.
        if (!mFirstReadComplete) {
            // Trace the first read of the shared preferences
            traceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, "SharedPreferences:FirstRead:Server");
        }

        try {
            // Example: stored "42" returns 42; a missing key reads back "7" for default 7 and
            // returns 7; stored "4.2" or "abc" throws NumberFormatException and falls to the
            // default.
            return Integer.parseInt(getStringConfig(key, Integer.toString(defaultValue)));
        } catch (final NumberFormatException e) {
            // Only parse errors are caught here; read errors are already handled inside
            // getStringConfig, which returns the stringified default.
            handleParseException(e, key, defaultValue);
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
            traceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, "SharedPreferences:FirstRead:Server");
        }

        try {
            // Float.toString gives enough digits that a missing key parses back to exactly the
            // default float.
            return Float.parseFloat(getStringConfig(key, Float.toString(defaultValue)));
        } catch (final NumberFormatException e) {
            handleParseException(e, key, defaultValue);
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
            traceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, "SharedPreferences:FirstRead:Server");
        }

        try {
            // Text outside the long range, such as "9223372036854775808", also throws
            // NumberFormatException and yields the default.
            return Long.parseLong(getStringConfig(key, Long.toString(defaultValue)));
        } catch (final NumberFormatException e) {
            handleParseException(e, key, defaultValue);
        } finally {
            Profiler.endTrace(traceKey);
            mFirstReadComplete = true;
        }

        return defaultValue;
    }

    @Override
    public boolean getBooleanConfig(final String key, final boolean defaultValue) {
        // No try or trace is needed because parseBoolean never throws; it is true only for "true"
        // ignoring case, so a stored "yes" or "1" reads as false rather than the default.
        return Boolean.parseBoolean(getStringConfig(key, Boolean.toString(defaultValue)));
    }

    @Override
    public String getStringConfig(final String key, final String defaultValue) {
        TraceKey traceKey = null;

        if (!mFirstReadComplete) {
            // Trace the first read of the shared preferences
            traceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, "SharedPreferences:FirstRead:Server");
        }

        try {
            // getString throws ClassCastException when the key holds a non-string value, which
            // lands in the catch below and returns the default.
            return mSharedPrefSupplier.get().getString(key, defaultValue);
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
        // Writes are rejected even in their string forms, which other editors parse before
        // storing.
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
        // CachingConfigurationValue.updateValue and updateValueString end here, so updating a
        // value backed by this editor throws.
        throw new UnsupportedOperationException("Cannot modify a server config value");
    }

    @Override
    public void remove(final String key) {
        throw new UnsupportedOperationException("Cannot modify a server config value");
    }

    @Override
    public boolean contains(final String key) {
        TraceKey traceKey = null;

        if (!mFirstReadComplete) {
            // Trace the first read of the shared preferences
            traceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, "SharedPreferences:FirstRead:Server");
        }

        try {
            // Unlike the getters, an exception from contains is not caught and reaches the caller.
            return mSharedPrefSupplier.get().contains(key);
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
            traceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, "SharedPreferences:FirstRead:Server");
        }

        try {
            // The unchecked cast only changes the declared value type of the map returned by
            // SharedPreferences.getAll.
            return (Map<String, Object>) getSharedPreferences().getAll();
        } finally {
            Profiler.endTrace(traceKey);
            mFirstReadComplete = true;
        }
    }

    /**
     * Handler for exceptions thrown when attempting to read from {@link SharedPreferences}.
     */
    protected void handleReadException(final Throwable throwable, final String key, final Object
            defaultValue) {
        // Protected so subclasses can change how read failures are reported; the message is fully
        // built with String.format before it reaches DLog.
        DLog.errorf(String.format(
                "%s Exception %s caught in %s while reading secure storage for key=[%s]. Returning "
                        + "defaultValue=[%s].", getClass().getSimpleName(),
                throwable.getLocalizedMessage(), this, key, defaultValue));
    }

    private void handleParseException(final NumberFormatException e, final String key, final Object
            defaultValue) {
        // Reports text that could not be converted to a number, along with the default the caller
        // gets instead.
        DLog.errorf(String.format(
                "%s Exception %s caught in %s while parsing key=[%s] from a string. Returning "
                        + "defaultValue=[%s].", getClass().getSimpleName(),
                e.getLocalizedMessage(), this, key, defaultValue));
    }

    @Override
    public String toString() {
        // Prints the memoized supplier, not the stored values.
        return String.format("Prefs[%s]", mSharedPrefSupplier);
    }
}
