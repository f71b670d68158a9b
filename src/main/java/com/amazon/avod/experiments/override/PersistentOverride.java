package com.amazon.avod.experiments.override;

import amazon.android.config.ConfigurationValue;
import amazon.android.config.PersistentConfigBase;

import com.amazon.avod.experiments.WeblabTreatment;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Storage of local overrides of weblabs.
 *
 * These overrides are intended for debug purposes and are kept in persistent configuration.
 */
public class PersistentOverride extends PersistentConfigBase {
    private static final boolean ENABLED = true;
    private static final WeblabTreatment DEFAULT_DEBUG_VALUE = WeblabTreatment.C;
    /**
     * Keys include both appName and weblabName, so each app and weblab pair has its own enabled
     * flag and stored treatment.
     */
    private static final String DEBUG_ENABLED_FORMAT = "Debug_override_enabled_%s_%s";
    private static final String DEBUG_TREATMENT_FORMAT = "Debug_override_treatment_%s_%s";

    private final ConfigurationValue<Boolean> mTreatmentOverrideEnabled;
    private final ConfigurationValue<WeblabTreatment> mTreatmentOverride;

    /**
     * Constructor
     *
     * @param appName identifier for the owning application
     * @param weblabName weblab being overridden
     */
    public PersistentOverride(@Nonnull final String appName,
                              @Nonnull final String weblabName) {
        Preconditions.checkNotNull(appName, "weblab");

        final String enabledKey = String.format(DEBUG_ENABLED_FORMAT, appName, weblabName);
        final String treatmentKey = String.format(DEBUG_TREATMENT_FORMAT, appName, weblabName);

        // The flag defaults to disabled, so a weblab that was never overridden reports no
        // override.
        this.mTreatmentOverrideEnabled = newBooleanConfigValue(enabledKey, !ENABLED);
        this.mTreatmentOverride = newEnumConfigValue(treatmentKey, DEFAULT_DEBUG_VALUE, WeblabTreatment.class);
    }

    /**
     * Set the override to OFF.
     */
    public void resetOverride() {
        // Only the flag is cleared. The stored treatment is kept and still returned by
        // getTreatmentOverride.
        this.mTreatmentOverrideEnabled.updateValue(!ENABLED);
    }

    /**
     * Override the treatment currently assigned to this experiment by the service with the provided value. If this
     * override is set to a WeblabTreatment, the user will always see that treatment.
     *
     * @param treatmentOverride WeblabTreatment to force for testing
     */
    public void setTreatmentOverride(@Nonnull final WeblabTreatment treatmentOverride) {
        // The flag is written before the treatment, so a reader between the two writes can see the
        // override enabled with the previously stored treatment.
        this.mTreatmentOverrideEnabled.updateValue(ENABLED);
        this.mTreatmentOverride.updateValue(treatmentOverride);
    }

    /**
     * Check if this weblab is currently overridden by the developer with a treatment.
     *
     * @return true if the weblab is overridden
     */
    public boolean isOverrideEnabled() {
        return this.mTreatmentOverrideEnabled.getValue();
    }

    /**
     * Retrieve the treatment for a weblab that has been locally overridden and can be used for forcing test results.
     *
     * @param weblabName identifier for the weblab
     * @return the stored override treatment, {@link WeblabTreatment#C} if none was stored
     * @throws NullPointerException if weblabName is null
     */
    @Nonnull
    public WeblabTreatment getTreatmentOverride(@Nonnull final String weblabName) {
        Preconditions.checkNotNull(weblabName, "name");
        // weblabName is only null-checked. The value comes from the key fixed in the constructor
        // and is returned even when the override is disabled, so isOverrideEnabled decides whether
        // it applies.
        return this.mTreatmentOverride.getValue();
    }
}
