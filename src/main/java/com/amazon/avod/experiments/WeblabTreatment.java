package com.amazon.avod.experiments;

import com.amazon.avod.metrics.pmet.MetricParameter;
import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Optional;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A weblab treatment: control (C), the control given when no treatment could be read (C_DEFAULT),
 * or one of the treatments T1 to T5.
 */
public enum WeblabTreatment implements NamedEnum, MetricParameter {
    C,
    C_DEFAULT,
    T1,
    T2,
    T3,
    T4,
    T5;

    /** Matches the name ignoring case; absent for null or an unknown name. */
    @Nonnull
    public static Optional<WeblabTreatment> fromString(@Nullable final String value) {
        if (value == null) {
            return Optional.absent();
        }
        final String upper = value.trim().toUpperCase(Locale.US);
        for (final WeblabTreatment treatment : values()) {
            if (treatment.name().equals(upper)) {
                return Optional.of(treatment);
            }
        }
        return Optional.absent();
    }

    @Nonnull
    @Override
    public String getValue() {
        return name();
    }

    @Nonnull
    @Override
    public String toReportableString() {
        return name();
    }
}
