/*
 * Enumerates the identity component's counter metrics, each constant pairing a name template with
 * a value template. format fills both templates from caller-supplied parameters and wraps the
 * result in a ValidatedCounterMetric tagged with the IDENTITY component. PROFILE_FEATURE_TOGGLE's
 * name takes a ToggleAction parameter and its value a FeatureToggleReason.
 * PROFILE_INITIALIZATION's name takes a Result and its value is a bare count.
 */
package com.amazon.avod.identity.internal;

import com.amazon.avod.metrics.pmet.EnumeratedCounterMetricTemplate;
import com.amazon.avod.metrics.pmet.MetricComponent;
import com.amazon.avod.metrics.pmet.MetricParameter;
import com.amazon.avod.metrics.pmet.internal.MetricNameTemplate;
import com.amazon.avod.metrics.pmet.internal.MetricValueTemplates;
import com.amazon.avod.metrics.pmet.internal.ValidatedCounterMetric;
import com.amazon.avod.metrics.pmet.util.Result;
import com.amazon.avod.metrics.pmet.util.ToggleAction;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;

/**
 * Metrics for identity component
 */
public enum IdentityMetrics implements EnumeratedCounterMetricTemplate {
    /**
     * Toggling the profile feature. The parameter in name refers to the toggle action. The parameter in value refers to the reason
     * for why the toggling happened.
     */
    PROFILE_FEATURE_TOGGLE(
            new MetricNameTemplate(
                    Constants.PROFILE + "FeatureToggle:",
                    ImmutableList.of(ToggleAction.class)),
            MetricValueTemplates.defaultBuilder()
                    .add("Reason:", FeatureToggleReason.class)
                    .build()),
    /**
     * Whether a profile initialization was a success or not.
     */
    PROFILE_INITIALIZATION(
            new MetricNameTemplate(
                    Constants.PROFILE + "Initialization:",
                    ImmutableList.of(Result.class)),
            MetricValueTemplates.counterOnly());


    public static class Constants {
        /**
         * Shared prefix, giving metric names that begin "Profile:FeatureToggle:" and
         * "Profile:Initialization:".
         */
        private static final String PROFILE = "Profile:";
    }

    private final MetricNameTemplate mNameTemplate;
    private final MetricValueTemplates mValueTemplates;

    /**
     * Both templates are required; a null one fails with NullPointerException when the constant is
     * initialized, which breaks loading of the whole enum.
     */
    IdentityMetrics(@Nonnull final MetricNameTemplate nameTemplate,
                    @Nonnull final MetricValueTemplates valueTemplates) {
        mNameTemplate = Preconditions.checkNotNull(nameTemplate, "nameTemplate");
        mValueTemplates = Preconditions.checkNotNull(valueTemplates, "valueTemplates");
    }

    @Override
    public ValidatedCounterMetric format(
            @Nonnull final ImmutableList<MetricParameter> nameParameters,
            @Nonnull final ImmutableList<ImmutableList<MetricParameter>> valueParameters) {
        // Only the name parameters are null-checked here; valueParameters go straight to the value
        // templates.
        Preconditions.checkNotNull(nameParameters, "nameParameters");

        // The name is built from this constant's template plus the supplied parameters, e.g. the
        // PROFILE_FEATURE_TOGGLE prefix followed by a ToggleAction's reportable string.
        final String name = mNameTemplate.format(nameParameters);
        final ImmutableList<String> value = mValueTemplates.format(valueParameters);

        return new ValidatedCounterMetric(name, value, MetricComponent.IDENTITY);
    }


    /**
     * The reason for why the toggling is happening.
     */
    public enum FeatureToggleReason implements MetricParameter {
        MAP_SUPPORT,

        BETA,

        GATING_WEBLAB,

        EXPERIMENT_WEBLAB;

        @Nonnull
        @Override
        public String toReportableString() {
            // Reports the constant name verbatim (e.g. "GATING_WEBLAB"), so renaming a constant
            // changes the reported metric value.
            return this.name();
        }
    }
}
