package com.amazon.avod.config;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.util.DLog;
import com.amazon.avod.util.URLUtils;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.net.MalformedURLException;
import java.net.URL;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * {@code UrlOverrideConfigurationValue} provides a "resolved" {@link URL} based on a base {@link URL}
 * and an override, both of which are derived from {@link ConfigurationValue}s. The override is
 * resolved against the base using {@link URLUtils#resolve}.
 *
 * <p>In order to determine the next resolved {@link URL}, it checks the base {@link URL} and override
 * to see whether they have changed since they were last resolved. If they have, it memoizes them and
 * attempts to resolve them; otherwise, it returns the last memoized version.</p>
 *
 * <p>If the resolution attempt fails, it will attempt to fall back paths from most specific to least:</p>
 * <ol>
 *     <li>Attempt to resolve against the *remote* base URL with the *local* override default</li>
 *     <li>Use the local overall default URL, resolved from the *local* base default and the *local* override default</li>
 * </ol>
 *
 * <p>Note that a valid base URL is technically optional (since an {@link URL} can be passed in an
 * override), but if no value can be resolved, {@link #getValue()} will throw an
 * {@link IllegalStateException}.</p>
 *
 * <p>When the defaults of {@code baseUrlConfigValue} and {@code overrideConfigValue} are <b>both</b>
 * non-{@code null}, the default {@link URL} must also be non-{@code null}.</p>
 */
public class UrlOverrideConfigurationValue {
    /**
     * The base and override values are read fresh on each getValueOrNull call; only the resolved
     * result is cached.
     */
    private final ConfigurationValue<URL> mBaseUrlConfigValue;
    private final ConfigurationValue<String> mOverrideConfigValue;
    private final URL mDefaultUrl;

    private final Object mMutex = new Object();
    // following fields are all guarded by mMutex
    private URL mLastBaseUrl;
    private String mLastOverride;
    private URL mComputedValue;

    /**
     * @throws IllegalArgumentException If the provided defaults for {@code baseUrlConfigValue} and
     *      {@code overrideConfigValue} ({@link ConfigurationValue#getDefaultValue()}) do not resolve
     *      to a valid {@link URL}. This is validation for local defaults, and will throw regardless
     *      of the types of {@link ConfigurationValue}s.
     */
    public UrlOverrideConfigurationValue(@Nonnull final ConfigurationValue<URL> baseUrlConfigValue,
                                         @Nonnull final ConfigurationValue<String> overrideConfigValue) {
        mBaseUrlConfigValue = Preconditions.checkNotNull(baseUrlConfigValue, "baseUrlConfigValue");
        mOverrideConfigValue = Preconditions.checkNotNull(overrideConfigValue, "overrideConfigValue");

        try {
            // Defaults are resolved once here, so malformed local defaults fail at construction
            // rather than on first use.
            mDefaultUrl = URLUtils.resolve(mBaseUrlConfigValue.getDefaultValue(), mOverrideConfigValue.getDefaultValue());
        } catch (final MalformedURLException e) {
            throw new IllegalArgumentException(
                    String.format("Defaults for [%s] and [%s] don't resolve to a valid URL", mBaseUrlConfigValue, mOverrideConfigValue));
        }

        //this enforces: Both defaults non-null => default full URL is non-null
        if (mBaseUrlConfigValue.getDefaultValue() != null && mOverrideConfigValue.getDefaultValue() != null) {
            // If both defaults are set, resolving them must give a URL; a null here would leave
            // getValue with no last resort.
            Preconditions.checkState(mDefaultUrl != null, "Non-null defaults should have resolved to a non-null default URL");
        }
    }

    /**
     * Computes the next value based on the latest values for the base URL/path and override path, and
     * returns that or the last computed value (for convenience, never {@code null}).
     */
    @Nonnull
    public URL getValue() {
        final URL nullableValue = getValueOrNull();
        // Throws IllegalStateException when neither the current values nor any fallback resolved.
        Preconditions.checkState(nullableValue != null, String.format(
                "Can't resolve %s to a non-null value - was one of the defaults given in the constructor null?", this));
        return nullableValue;
    }

    @Nullable
    public URL getValueOrNull() {
        // Read outside the lock; only the comparison and the memoized state need mMutex.
        final URL baseUrl = mBaseUrlConfigValue.getValue();
        final String override = mOverrideConfigValue.getValue();

        synchronized (mMutex) {
            // Objects.equal handles nulls. The last values start as null, so if both current
            // values are null the first call skips resolving and returns null.
            if (!Objects.equal(baseUrl, mLastBaseUrl) || !Objects.equal(override, mLastOverride)) {
                mLastBaseUrl = baseUrl;
                mLastOverride = override;
                // A fallback result is memoized too, so the warnings are logged once per change of
                // inputs, not on every call.
                mComputedValue = resolveOrFallback(baseUrl, override);
            }

            return mComputedValue;
        }
    }

    @Nullable
    private URL resolveOrFallback(@Nullable final URL baseUrl, @Nullable final String override) {
        try {
            return URLUtils.resolve(baseUrl, override);
        } catch (final MalformedURLException e) {
            DLog.warnf("Couldn't resolve current values for [%s] and [%s]; falling back to default path", mBaseUrlConfigValue, mOverrideConfigValue);

            try {
                // Keeps the current server base but swaps in the local override default.
                return URLUtils.resolve(baseUrl, mOverrideConfigValue.getDefaultValue());
            } catch (final MalformedURLException subE) {
                DLog.errorf("%s Exception %s caught while resolving url [%s]", this.getClass().getSimpleName(), subE.getMessage(), baseUrl);
                DLog.warnf("Couldn't resolve current path value for [%s] and [%s] against default base; falling back to overall default",
                        mBaseUrlConfigValue, mOverrideConfigValue);

                // Null when one of the constructor defaults was null.
                return mDefaultUrl;
            }
        }
    }
}
