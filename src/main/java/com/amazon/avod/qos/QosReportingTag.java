/*
 * Pairs a name and a non-null value with an optional URL. The constructor is private, so tags are
 * built only through the two factories, which fix the value type to String or Boolean.
 */
package com.amazon.avod.qos;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A custom named value, with an optional URL, sent along with QoS metrics.
 */
public class QosReportingTag<T> {
    private final String mName;
    private final T mValue;
    private final String mUrl;

    /**
     * Name and value must be non-null, or NullPointerException is thrown. The URL may be null, and
     * getUrl then returns null.
     */
    private QosReportingTag(@Nonnull final String name, @Nonnull final T value, @Nullable final String url) {
        mName = Preconditions.checkNotNull(name, "name");
        mValue = Preconditions.checkNotNull(value, "value");
        mUrl = url;
    }

    @Nonnull
    public static QosReportingTag<String> newStringTag(@Nonnull final String name, @Nonnull final String value, @Nullable final String url) {
        return new QosReportingTag<>(name, value, url);
    }

    @Nonnull
    public static QosReportingTag<Boolean> newBooleanTag(@Nonnull final String name, final boolean value, @Nullable final String url) {
        // The primitive boolean is boxed to Boolean, so the value check in the constructor can
        // never fail on this path.
        return new QosReportingTag<>(name, value, url);
    }

    @Nonnull
    public String getName() {
        return mName;
    }

    @Nonnull
    public T getValue() {
        return mValue;
    }

    @Nullable
    public String getUrl() {
        return mUrl;
    }
}
