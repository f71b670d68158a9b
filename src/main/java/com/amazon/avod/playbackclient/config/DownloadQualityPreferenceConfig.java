package com.amazon.avod.playbackclient.config;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import com.amazon.avod.sessionmetrics.CustomerSessionManager;
import com.amazon.avod.settings.DownloadQuality;
import com.amazon.avod.util.Preconditions2;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Stores the user's download quality preference. If no preference has been set
 * it returns the default specified by {@link #DOWNLOAD_QUALITY_DEFAULT}.
 */
public class DownloadQualityPreferenceConfig extends ConfigBase {

    /**
     * Initial default selection for the user if none is set.
     */
    public static final DownloadQuality DOWNLOAD_QUALITY_DEFAULT = DownloadQuality.ALWAYS_ASK;

    /**
     * An indicator for "shouldMakeThisMyDefaultSetting". null means undefined.
     */
    private final ConfigurationValue<String> mDownloadQualityMakeDefaultUserPreference =
            newStringConfigValue(
                    "download_quality_make_default",
                    null,
                    ConfigType.ACCOUNT);

    /**
     * The value the user has selected for their quality preference. If the user
     * has not explicitly selected a preference it will be the default
     * preference selected by the client.
     */
    private final ConfigurationValue<Integer> mDownloadQualityUserPreference =
            newIntConfigValue(
                    "download_quality_2",
                    DOWNLOAD_QUALITY_DEFAULT.getValue(),
                    ConfigType.ACCOUNT);

    /**
     * Legacy version of the quality preference.
     */
    private final ConfigurationValue<Integer> mDownloadQualityUserLegacyPreference =
            newIntConfigValue(
                    "download_quality",
                    DOWNLOAD_QUALITY_DEFAULT.getValue(),
                    ConfigType.ACCOUNT);

    /**
     * Server side default used when the user has no quality preference stored.
     */
    private final ConfigurationValue<Integer> mDownloadQualityUserPreferenceDefaultValue =
            newIntConfigValue(
                    "download_quality_default_value",
                    DOWNLOAD_QUALITY_DEFAULT.getValue(),
                    ConfigType.SERVER);

    /**
     * The last used quality which the user has explicitly made as
     * default or from the non-default section of the download quality selector dialog.
     * This represents the last value they have started a download with.
     */
    private final ConfigurationValue<Integer> mDownloadQualityLastUsedValue =
            newIntConfigValue("download_quality_last_used",
                    DOWNLOAD_QUALITY_DEFAULT.getValue(),
            ConfigType.ACCOUNT);

    /**
     * For one customer session, when the user selects a non default for
     * the download quality, and doesn't make it their global setting.
     * Holds that value for the rest of the session.
     */
    private final ConfigurationValue<Integer> mDownloadQualityForSession =
            newIntConfigValue(
                    "download_quality_session",
                    DOWNLOAD_QUALITY_DEFAULT.getValue(),
                    ConfigType.ACCOUNT);

    /**
     * The customer session which mDownloadQualityForSession refers to.
     */
    private final ConfigurationValue<String> mDownloadQualitySessionUUID =
            newStringConfigValue(
                    "download_quality_session_uuid",
                    null,
                    ConfigType.ACCOUNT
            );

    /**
     * Holder idiom: the instance is created lazily on first use, and class initialisation makes
     * that thread-safe.
     */
    private static class SingletonHolder {

        private static final DownloadQualityPreferenceConfig INSTANCE =
                new DownloadQualityPreferenceConfig();

    }

    public static final DownloadQualityPreferenceConfig getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /* package */ DownloadQualityPreferenceConfig() {
        super("aiv.DownloadQualityPreferenceConfig");
    }

    /**
     * Sets the user's download quality preference.
     */
    public void setDownloadQuality(@Nonnull final DownloadQuality downloadQuality) {
        Preconditions.checkNotNull(downloadQuality, "quality");
        mDownloadQualityUserPreference.updateValue(downloadQuality.getValue());
    }

    /**
     * Gets the user's download quality preference.
     */
    @Nonnull
    public DownloadQuality getDownloadQuality() {
        return getDownloadQualityWithFallback(DOWNLOAD_QUALITY_DEFAULT);
    }

    /**
     * Set the last used value when the user has made an informed
     * selection when performing a download.
     * This can optionally be tagged as their new default setting.
     */
    public void setLastUsedDownloadQuality(@Nonnull final DownloadQuality downloadQuality,
                                           boolean shouldBeMyDefault) {
        Preconditions.checkNotNull(downloadQuality, "quality");

        Preconditions2.checkStateWeakly(downloadQuality != DownloadQuality.ALWAYS_ASK,
                "Always ask is not a quality");

        //If it is, no op
        if (downloadQuality == DownloadQuality.ALWAYS_ASK) {
            // ALWAYS_ASK returns before anything is written, so the last-used value, the
            // make-default flag and the session stay unchanged.
            return;
        }

        // All four values are written together. The session quality below is honoured only while
        // the UUID written here matches the current session.
        mDownloadQualityLastUsedValue.updateValue(downloadQuality.getValue());

        //Flag if they have done that as their preference.
        mDownloadQualityMakeDefaultUserPreference.updateValue(Boolean.valueOf(shouldBeMyDefault).toString());

        // Also need to remember the session the selection was made in,
        // so it is only used within that session
        mDownloadQualitySessionUUID.updateValue(
                CustomerSessionManager.getInstance().getCurrentSessionUuid().orNull());

        // If there was no current session, the UUID above is null, so
        // getDownloadQualityForSession() returns absent for this value.
        mDownloadQualityForSession.updateValue(downloadQuality.getValue());
    }

    /**
     * What to display in the download quality ui.
     */
    @Nonnull
    public DownloadQuality getDownloadQualityToDisplay() {
        final DownloadQuality defaultQualitySettingInAccountsList =
                getDownloadQualityWithFallback(DOWNLOAD_QUALITY_DEFAULT);

        // An explicit quality wins. With ALWAYS_ASK, the display falls back to the last used
        // quality, then the legacy value, then the server default.
        if (defaultQualitySettingInAccountsList != DownloadQuality.ALWAYS_ASK) {
            //They have explicitly set a quality as their setting for all downloads.
            return defaultQualitySettingInAccountsList;
        } else {
            // They have either left it on default or another quality was selected.
            // If they have an additional setting for one time silent downloads, get that
            // otherwise this will return default still.
            return getLastUsedDownloadQualityWithFallback(DOWNLOAD_QUALITY_DEFAULT);
        }
    }

    /**
     * If the download quality value is a valid one, but the user had not explicitly
     * made it the default setting, this returns what they selected for this session.
     * When the customer session changes, this will return absent, reverting back to
     * {@link #getDownloadQuality()}  (the default preference).
     */
    @Nonnull
    public Optional<DownloadQuality> getDownloadQualityForSession() {
        final String sessionAssociatedWithDownloadQualityCache =
                mDownloadQualitySessionUUID.getValue();

        // This is also the state after clearDownloadQualityForSession().
        if (sessionAssociatedWithDownloadQualityCache == null) {
            // There isn't one registered, so can't be valid
            return  Optional.absent();
        }

        // The stored UUID is non-null here, so a missing current session counts as a different
        // session.
        final boolean isSessionStillInUse = Objects.equal(CustomerSessionManager
                        .getInstance().getCurrentSessionUuid().orNull(),
                sessionAssociatedWithDownloadQualityCache);

        if (isSessionStillInUse) {
            // Then honor it.
            final Integer sessionDownloadQuality = mDownloadQualityForSession
                    .getValue(Integer.MIN_VALUE);

            // MIN_VALUE is the sentinel for an unset value. A real quality must never use this
            // number.
            if (sessionDownloadQuality == Integer.MIN_VALUE) {
                return Optional.absent();
            } else {
                // An unknown stored number maps to ALWAYS_ASK rather than to absent.
                return Optional.of(lookupDownloadQuality(sessionDownloadQuality, DownloadQuality.ALWAYS_ASK));
            }
        } else {
            return Optional.absent();
        }
    }

    /**
     * If application has accepted and consumed this value, you can clear this
     * so that subsequent calls to {@link #getDownloadQualityForSession()}
     * will return {@link Optional#absent()}
     */
    public void clearDownloadQualityForSession() {
        // Only the UUID is cleared. The stored session quality stays but is unreachable until
        // setLastUsedDownloadQuality() writes a new UUID.
        mDownloadQualitySessionUUID.updateValue(null);
    }

    /**
     * Gets the user's download quality preference, or the fallback provided if
     * the stored value is not a known quality.
     */
    @Nonnull
    public DownloadQuality getDownloadQualityWithFallback(
            @Nonnull final DownloadQuality fallback) {
        Preconditions.checkNotNull(fallback, "fallback");
        // If the user has no stored value, the server default is used instead.
        final int downloadQuality = mDownloadQualityUserPreference
                .getValue(mDownloadQualityUserPreferenceDefaultValue.getValue()).intValue();

        // The raw number is looked up, so the fallback is returned but not stored.
        return lookupDownloadQuality(downloadQuality, fallback);
    }

    /**
     * Will return the last used quality, falling back to the legacy preference
     * and then to the server side default.
     */
    @Nonnull
    private DownloadQuality getLastUsedDownloadQualityWithFallback(@Nonnull final DownloadQuality fallback) {
        Preconditions.checkNotNull(fallback, "fallback");

        // Resolution order is last used, then legacy "download_quality", then the server default.
        // Example: with no last used value and a legacy value set, the legacy value is looked up.
        int qualityToLookup = mDownloadQualityLastUsedValue
                .getValue(mDownloadQualityUserLegacyPreference.
                        getValue(mDownloadQualityUserPreferenceDefaultValue.getValue())).intValue();

        return lookupDownloadQuality(qualityToLookup, fallback);
    }

    @Nonnull
    private DownloadQuality lookupDownloadQuality(final int value, @Nonnull final DownloadQuality fallback) {
        // A linear scan over all values. An unmatched number returns the caller's fallback.
        for (final DownloadQuality downloadQuality : DownloadQuality.values()) {
            if (downloadQuality.getValue() == value) {
                return downloadQuality;
            }
        }
        return fallback;
    }

    /**
     * Will return the value set or the passed in default if it is unset.
     */
    public boolean getShouldMakeThisMyDefaultSetting(final boolean defaultValue) {
        String value  = mDownloadQualityMakeDefaultUserPreference.getValue(null);
        // Boolean.valueOf is true only for "true", ignoring case. Any other stored text reads as
        // false, not as the default.
        return value != null ? Boolean.valueOf(value) : defaultValue;
    }

    /**
     * Clears the value set used in the above API by the client.
     */
    public void clearShouldMakeThisMyDefaultSetting() {
        // Afterwards getShouldMakeThisMyDefaultSetting() returns whatever default the caller
        // passes in.
        mDownloadQualityMakeDefaultUserPreference.updateValueString(null);
    }

}
