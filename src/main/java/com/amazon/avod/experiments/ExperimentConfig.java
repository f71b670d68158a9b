/*
 * Reads three server config values (a health check experiment name, a set of hit types and a set
 * of page types) and combines them into an immutable HealthCheckConfig. getHealthCheckConfig
 * returns null, meaning the health check is disabled, unless all three are usable. Each call reads
 * the current config values again and builds a fresh snapshot.
 */
package com.amazon.avod.experiments;

import amazon.android.config.ConfigurationValue;
import amazon.android.config.ServerConfigBase;

import com.amazon.avod.clickstream.HitType;
import com.amazon.avod.clickstream.page.PageType;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Server config data pertaining to experiments.
 */
@Deprecated
class ExperimentConfig extends ServerConfigBase {

    /**
     * The default of null leaves the health check disabled until the server config supplies a
     * name.
     */
    private final ConfigurationValue<String> mHealthCheckExperimentName = newStringConfigValue("experiment_healthCheckExperimentName", null);

    /**
     * Without a server value, only the page-hit type is enabled.
     */
    private final ConfigurationValue<Set<String>> mHealthCheckHitTypes = newStringSetConfigValue("experiment_healthCheckHitTypes",
            HitType.PAGE_HIT.getReportableString(), ",");
    /**
     * Without a server value, only the detail page type is enabled.
     */
    private final ConfigurationValue<Set<String>> mHealthCheckPageTypes = newStringSetConfigValue(
            "experiment_healthCheckPageTypes", PageType.DETAIL.getReportableString(), ",");

    /**
     * Get the health check configuration (or null if disabled).
     */
    @Nullable
    public HealthCheckConfig getHealthCheckConfig() {
        final String experimentName = mHealthCheckExperimentName.getValue();
        // Copying into an ImmutableSet means the returned config cannot be changed later through
        // the config value's set.
        final ImmutableSet<String> hitTypes = ImmutableSet.copyOf(mHealthCheckHitTypes.getValue());
        final ImmutableSet<String> pageTypes = ImmutableSet.copyOf(mHealthCheckPageTypes.getValue());
        // Any missing piece disables the check: for example, a name with an empty page-type set
        // still returns null.
        if (experimentName == null || hitTypes.isEmpty() || pageTypes.isEmpty()) {
            return null;
        }
        return new HealthCheckConfig(experimentName, hitTypes, pageTypes);
    }

    /**
     * Health check configuration.
     */
    public static class HealthCheckConfig {

        private final String mExperimentName;
        private final ImmutableSet<String> mHitTypes;
        private final ImmutableSet<String> mPageTypes;

        HealthCheckConfig(@Nonnull final String experimentName, @Nonnull final ImmutableSet<String> hitTypes,
                @Nonnull final ImmutableSet<String> pageTypes) {
            // These checks guard direct construction; getHealthCheckConfig has already rejected a
            // null name.
            mExperimentName = Preconditions.checkNotNull(experimentName, "experimentName");
            mHitTypes = Preconditions.checkNotNull(hitTypes, "hitTypes");
            mPageTypes = Preconditions.checkNotNull(pageTypes, "pageTypes");
        }

        /**
         * Get the name of the health check experiment name.
         */
        @Nonnull
        public String getExperimentName() {
            return mExperimentName;
        }

        /**
         * Get the hit types the health check is enabled for.
         */
        @Nonnull
        public ImmutableSet<String> getHitTypes() {
            return mHitTypes;
        }

        /**
         * Get the page types the health check is enabled for.
         */
        @Nonnull
        public ImmutableSet<String> getPageTypes() {
            return mPageTypes;
        }

        @Override
        public String toString() {
            // The ExperimentManager logs this text when the health check is enabled.
            return MoreObjects.toStringHelper(this).add("experimentName", mExperimentName).add("hitTypes", mHitTypes).add("pageTypes", mPageTypes)
                    .toString();
        }
    }
}
