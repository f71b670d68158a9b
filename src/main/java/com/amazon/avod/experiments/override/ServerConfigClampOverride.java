package com.amazon.avod.experiments.override;

import amazon.android.config.ConfigurationValue;
import amazon.android.config.ServerConfigBase;

import com.amazon.avod.experiments.WeblabTreatment;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Allows server-side clamping of a treatment, which prevents reassignment of the value for that weblab
 * locally on the client with a new value.
 */
public class ServerConfigClampOverride extends ServerConfigBase {
    /**
     * One server config key per weblab name, and the name is inserted as given.
     */
    private static final String CLAMP_FORMAT = "Weblab_clamp_%s";

    /**
     * Check if there's a clamp on the weblab for the user.
     *
     * @param weblabName to check if clamped
     * @return the treatment parsed from the clamp config value
     */
    @Nullable
    public Optional<WeblabTreatment> getClamp(@Nonnull final String weblabName) {
        Preconditions.checkNotNull(weblabName, "weblabName");

        // The default is null, so when the server has not set this key, fromString receives null.
        final ConfigurationValue<String> clampValue
                = newStringConfigValue(String.format(CLAMP_FORMAT, weblabName), null);
        final String clampLowerCase = clampValue.getValue();
        return WeblabTreatment.fromString(clampLowerCase);
    }
}
