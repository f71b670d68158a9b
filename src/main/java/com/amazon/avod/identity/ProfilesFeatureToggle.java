package com.amazon.avod.identity;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import com.amazon.avod.experiments.MobileWeblab;
import com.amazon.avod.experiments.WeblabTreatment;
import com.amazon.avod.identity.internal.IdentityMetrics;
import com.amazon.avod.identity.internal.MAPVersion;
import com.amazon.avod.metrics.pmet.ValidatedCounterMetricBuilder;
import com.amazon.avod.metrics.pmet.util.ToggleAction;
import com.amazon.avod.util.DLog;
import com.amazon.avod.weblabs.ActiveWeblabs;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.util.Set;

import javax.annotation.Nonnull;

/**
 * ProfilesFeatureToggle singleton class to manage feature toggle of Profiles feature.
 */
@Deprecated
public class ProfilesFeatureToggle extends ConfigBase {
    private static final String QA_TEST_GROUP = "PV_PROFILES_QA";

    /**
     * Starts true and is set to false only once the beta check fails. Nothing here sets it back to
     * true.
     */
    private volatile boolean mShouldSuppressWeblabActivityMetrics = true;

    private final MobileWeblab mGatingWeblab = ActiveWeblabs.getClientSdkWeblabs().get("AV_PROFILES_V1_214292");
    private final MobileWeblab mExperimentWeblab = ActiveWeblabs.getClientSdkWeblabs().get("AV_PROFILES_V1_EXPERIMENT_237810");
    private final Supplier<Boolean> mIsInTestGroupCachedValue;

    /**
     * Test groups the device belongs to; membership in the QA test group enables the Profiles
     * feature regardless of the weblabs.
     */
    private final ConfigurationValue<Set<String>> mTestGroups;

    /**
     * Returns the instance of the {@link ProfilesFeatureToggle}.
     */
    @Nonnull
    public static ProfilesFeatureToggle getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Lazily loads the singleton instance of {@link ProfilesFeatureToggle}.
     */
    private static class SingletonHolder {
        public static final ProfilesFeatureToggle INSTANCE = new ProfilesFeatureToggle();
    }

    /**
     * Constructs the {@link ProfilesFeatureToggle}.
     */
    private ProfilesFeatureToggle() {
        super("ProfilesFeatureToggle");

        // Memoized, so the first read fixes the test-group result for the life of this singleton.
        // Later server changes are not seen by getIsFeatureEnabledAndRecordTrigger.
        mIsInTestGroupCachedValue = Suppliers.memoize(() -> newStringSetConfigValue(
                "testGroupsConfig_testGroups", "", ",", ConfigType.SERVER).getValue().contains(QA_TEST_GROUP));

        // The same key, read without memoization. computeFeatureEnabledActualValue can therefore
        // see an updated test-group list.
        mTestGroups = newStringSetConfigValue(
                "testGroupsConfig_testGroups",
                "",
                // Delimiter between test groups
                ",",
                ConfigType.SERVER);
    }

    /**
     * This method computes whether or not the Profiles feature should be enabled in the App by
     * checking if the user is part of the testGroup, or is already in treatment for the Profiles
     * weblabs. If the user is not part of the testGroup and the gating weblab is not in control
     * this method will trigger the experiment weblab.
     *
     * @return {@code true} if the Profiles feature is enabled for the App, and {@code false} otherwise.
     */
    public boolean getIsFeatureEnabledAndRecordTrigger() {
        // The feature requires a MAP version that supports actors
        if (!MAPVersion.supportsActors()) {
            // The support check comes first, so unsupported devices never trigger the experiment
            // and never clear metric suppression.
            DLog.logf("ProfilesFeature: enabled=false; no MAP support.");
            reportFeatureEnabledStatus(ToggleAction.DISABLED, IdentityMetrics.FeatureToggleReason.MAP_SUPPORT);
            return false;
        }

        // check if we have beta weblab override in place
        if (mIsInTestGroupCachedValue.get()) {
            DLog.logf("ProfilesFeature: enabled=true; beta.");
            reportFeatureEnabledStatus(ToggleAction.ENABLED, IdentityMetrics.FeatureToggleReason.BETA);
            return true;
        }

        // beta treatment is not set, so the weblabs below decide and their activity metrics
        // should no longer be suppressed
        mShouldSuppressWeblabActivityMetrics = false;

        // check if gating weblab is in control; if so, we do not proceed further as the gate is
        // toggled off
        if (mGatingWeblab.getCurrentTreatment() == WeblabTreatment.C) {
            // Returning here keeps the experiment weblab from being triggered for users gated out.
            DLog.logf("ProfilesFeature: enabled=false; %s.", mGatingWeblab);
            reportFeatureEnabledStatus(ToggleAction.DISABLED, IdentityMetrics.FeatureToggleReason.GATING_WEBLAB);
            return false;
        }

        // experiment is toggled on; check the treatment on the experiment weblab
        mExperimentWeblab.trigger();
        // Read after trigger() so that the treatment read is the triggered one.
        final boolean enabled = mExperimentWeblab.getCurrentTreatment() != WeblabTreatment.C;
        DLog.logf("ProfilesFeature: enabled=%b; %s.", enabled, mExperimentWeblab);
        reportFeatureEnabledStatus(ToggleAction.fromIsEnabled(enabled),
                IdentityMetrics.FeatureToggleReason.EXPERIMENT_WEBLAB);
        return enabled;
    }

    /**
     * @return {@code true} if the {@link ProfilesFeatureToggle#getIsFeatureEnabledAndRecordTrigger()}
     * in the current AppStart session does not match with the computed value
     * for the new app session.
     */
    public boolean checkIfFeatureStateWillChangeOnNextAppStart() {
        // This call also triggers the experiment weblab, reports a toggle metric and may clear
        // metric suppression.
        final boolean isEnabledForCurrentAppSession = this.getIsFeatureEnabledAndRecordTrigger();
        // Uses the unmemoized test-group read and the force variants of the treatment lookups. It
        // neither triggers nor reports metrics.
        final boolean isEnabledForNextAppSession = computeFeatureEnabledActualValue();
        DLog.logf("ProfilesFeature: Evaluating profiles feature toggle: " +
                        "isEnabledForCurrentAppSession: %b, isEnabledForNextAppSession: %b",
                isEnabledForCurrentAppSession, isEnabledForNextAppSession);
        return isEnabledForCurrentAppSession != isEnabledForNextAppSession;
    }

    private boolean computeFeatureEnabledActualValue() {
        if (!MAPVersion.supportsActors()) {
            return false;
        }
        if (mTestGroups.getValue().contains(QA_TEST_GROUP)) {
            return true;
        }
        if (mGatingWeblab.forceGetCurrentTreatment() == WeblabTreatment.C) {
            return false;
        }
        return mExperimentWeblab.forceGetCurrentTreatment() != WeblabTreatment.C;
    }

    /**
     * Whether to suppress weblab activity metrics.
     */
    public boolean shouldSuppressWeblabActivityMetrics() {
        return mShouldSuppressWeblabActivityMetrics;
    }

    /**
     * Enables or disables the profiles feature by changing the weblab debug overrides.
     *
     * @param enableFeature If {@code true}, sets overrides to T1, else sets overrides to control.
     */
    public void setFeatureEnabled(final boolean enableFeature) {
        // Both weblabs get the same override so the gate and the experiment agree. Membership in
        // the QA test group still wins, because it is checked before either weblab.
        final WeblabTreatment fixedTreatment = enableFeature
                ? WeblabTreatment.T1
                : WeblabTreatment.C;
        this.mGatingWeblab.setDebugOverride(fixedTreatment);
        this.mExperimentWeblab.setDebugOverride(fixedTreatment);
    }

    private void reportFeatureEnabledStatus(@Nonnull final ToggleAction action,
                                            @Nonnull final IdentityMetrics.FeatureToggleReason reason) {
        new ValidatedCounterMetricBuilder(IdentityMetrics.PROFILE_FEATURE_TOGGLE)
                .addNameParameter(action)
                .addValueParameter(reason)
                .report();
    }
}
