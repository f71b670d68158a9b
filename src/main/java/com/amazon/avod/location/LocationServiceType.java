package com.amazon.avod.location;

import com.amazon.avod.metrics.pmet.MetricParameter;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * A simple construct to identify the available location service implementations.
 */
public enum LocationServiceType implements MetricParameter {
    /** Identifies the default Android implementation of the {@code LocationService}. */
    DEFAULT_ANDROID("DefaultAndroid"),
    /** Identifies Google Play's implementation of the {@code LocationService}. */
    GOOGLE_PLAY("GooglePlay"),
    /** Identifies a no-op implementation of the {@code LocationService}. */
    NO_OP("NoOp");

    /**
     * The reportable name is fixed per constant and does not follow the enum's name(), so renaming
     * a constant leaves metrics unchanged.
     */
    private final String mName;

    private LocationServiceType(final @Nonnull String name) {
        mName = Preconditions.checkNotNull(name, "name");
    }

    @Nonnull
    @Override
    public String toReportableString() {
        return mName;
    }
}
