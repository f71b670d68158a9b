/*
 * Keeps audio track settings: server-tunable flags, per-account track and surround sound
 * preferences, and an internal timestamp used to rate-limit a toast. Preferences written by
 * setAudioTrackPreference are read back by getAudioTrackPreference, which can fill in the app's
 * language and can swap in an accessibility subtype taken from a platform secure setting. The
 * surround sound setter and getter share the mEnableCustomerSurroundSoundPreference gate. The
 * toast check and the toast recorder share mLastTimeUnavailableToastShownMillis.
 */
package com.amazon.avod.playbackclient.audiotrack;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import android.content.Context;
import android.provider.Settings;

import com.amazon.avod.locale.Localization;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.IETFUtils;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Some aspects of Audio Track Selection.
 */
public class AudioTrackConfig extends ConfigBase {

    private final ConfigurationValue<Boolean> mIsMultiTrackAudioEnabled =
            newBooleanConfigValue("isMultiTrackAudioEnabled", true, ConfigType.SERVER);

    /**
     * Language returned by getLiveAudioLanguage; the default is "eng" unless the server overrides
     * it.
     */
    private final ConfigurationValue<String> mLiveAudioLanguage =
            newStringConfigValue("live_defaultAudioLanguage", "eng", ConfigType.SERVER);

    // Configs for Prime Audio Descriptive track setting
    private final ConfigurationValue<String> mAccessibilityAudioDescriptionsPlatformSettingsKey = 
            newStringConfigValue("accessibilityAudioDescriptionsPlatformSettingsKey", 
                                 "accessibility_audio_descriptions_enabled", ConfigType.SERVER);
    
    /**
     * Compared case-insensitively with the platform secure setting; a match selects the subtype
     * held in mAudioSubTypePreferenceBasedOnAccessibilitySettings.
     */
    private final ConfigurationValue<String> mAccessibilitySettingsValueForAudioTrackPreference = 
            newStringConfigValue("valueForAccessibilitySettingsAudioDescriptiveFeatureKey", 
                                 "1", ConfigType.SERVER);

    private final ConfigurationValue<String> mAudioSubTypePreferenceBasedOnAccessibilitySettings = 
            newStringConfigValue("audioSubTypePreferenceBasedOnPlatformPreference", 
                                 "descriptive", ConfigType.SERVER);
    
    /**
     * Gate for the accessibility override in getAudioTrackPreference; when false, the platform
     * setting is never read.
     */
    private final ConfigurationValue<Boolean> mOverrideUserAudioPreferenceBasedOnPlatformConfig = 
            newBooleanConfigValue("overrideUserAudioPreferenceBasedOnPlatformConfig", 
                                                        false, ConfigType.SERVER);
    
    // Time the preferred language unavailable toast was last shown
    private final ConfigurationValue<Long> mLastTimeUnavailableToastShownMillis = 
            newLongConfigValue("audio_preference_unavailable_last_toast_time", 0L, ConfigType.INTERNAL);

    /**
     * @see AudioTrackPreference#getLanguageCode()
     */
    private final ConfigurationValue<String> mLanguagePreference =
            newStringConfigValue("audio_language", null, ConfigType.ACCOUNT);

    /**
     * @see AudioTrackPreference#getSubtype()
     */
    private final ConfigurationValue<String> mSubtypePreference =
            newStringConfigValue("audio_track_subtype", null, ConfigType.ACCOUNT);

    /**
     * @see AudioTrackPreference#getIndex()
     */
    private final ConfigurationValue<String> mIndexPreference =
            newStringConfigValue("audio_track_index", null, ConfigType.ACCOUNT);

    /**
     * Stored per account; its default of AC_3_7_1 is also what the getter returns whenever the
     * gate below is off.
     */
    private final ConfigurationValue<AudioFormat> mCustomerSurroundSoundPreference = 
            newEnumConfigValue("customer_surround_sound_preference", AudioFormat.AC_3_7_1, AudioFormat.class, ConfigType.ACCOUNT);

    private final ConfigurationValue<Boolean> mEnableCustomerSurroundSoundPreference = 
            newBooleanConfigValue("enable_customer_surround_sound_preference", false, ConfigType.SERVER);

    public static AudioTrackConfig getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        /**
         * Holder idiom: INSTANCE is built when getInstance first touches this class, with no
         * explicit locking.
         */
        private static final AudioTrackConfig INSTANCE =
                new AudioTrackConfig();
    }

    /* package */ AudioTrackConfig() {
        super("com.amazon.avod.config.AudioTrackConfig");
    }

    public boolean isMultiTrackAudioEnabled() {
        return mIsMultiTrackAudioEnabled.getValue();
    }

    /**
     * When the gate is off, this call is a no-op and the null check below is never reached.
     */
    public void setCustomerPreferredAudioFormat(@Nonnull AudioFormat audioFormat) {
        if (mEnableCustomerSurroundSoundPreference.getValue()) {
            mCustomerSurroundSoundPreference.updateValue(Preconditions.checkNotNull(audioFormat, "format"));
        }
    }

    @Nonnull
    public AudioFormat getCustomerPreferredAudioFormat() {
        // With the gate off, any stored value is ignored and the default is returned.
        if (mEnableCustomerSurroundSoundPreference.getValue()) {
            return mCustomerSurroundSoundPreference.getValue();
        }
        
        return mCustomerSurroundSoundPreference.getDefaultValue();
    }

    /**
     * Sets preferences for the Audio Track. null or empty values are skipped.
     */
    public void setAudioTrackPreference(@Nonnull AudioTrackPreference preference) {
        Preconditions.checkNotNull(preference, "preference");

        DLog.logf("Updating audio track preferences to %s (null/empty values will be skipped)", preference);

        final String languageCode = preference.getLanguageCode();
        // Runs before the empty check, so it also receives null or empty codes.
        IETFUtils.reportIfUnrecognizedLanguageTag(languageCode);

        // Only non-empty parts overwrite stored values, so this method cannot clear a part. For
        // example, ("fr", null, "") updates only the language and keeps the old subtype and index.
        if (!Strings.isNullOrEmpty(languageCode)) {
            mLanguagePreference.updateValue(languageCode);
        }

        if (!Strings.isNullOrEmpty(preference.getSubtype())) {
            mSubtypePreference.updateValue(preference.getSubtype());
        }

        if (!Strings.isNullOrEmpty(preference.getIndex())) {
            mIndexPreference.updateValue(preference.getIndex());
        }
    }

    /**
     * Gets the user preference for the audio track with fallback to the current application language
     * when nothing has been set.
     */
    @Nonnull
    public AudioTrackPreference getAudioTrackPreferenceWithFallback(@Nonnull final Context applicationContext) {
        return getAudioTrackPreference(applicationContext, true);
    }

    /**
     * Gets the user preference for the audio track. Parts of the preference may be null.
     *
     * If overrideUserAudioPreferenceBasedOnPlatformConfig is enabled, the platform Accessibility setting
     * decides whether the descriptive audio subtype is preferred.
     *
     * @param applicationContext application context to get Accessibility settings value.
     * @param fallback  whether to fall back to the current application language when nothing is set.
     */
    @Nonnull
    public AudioTrackPreference getAudioTrackPreference(@Nonnull final Context applicationContext,
                                                        final boolean fallback) {

        String languageCode = mLanguagePreference.getValue();
        String audioTrackSubType = mSubtypePreference.getValue();
        final String audioIndex = mIndexPreference.getValue();

        // True only when all three stored parts are null or empty.
        final boolean nothingSet = Strings.isNullOrEmpty(languageCode) &&
                Strings.isNullOrEmpty(audioTrackSubType) &&
                Strings.isNullOrEmpty(audioIndex);

        // Fallback applies only when nothing is stored; if just an index is set, the language
        // stays null even with fallback true.
        if (nothingSet && fallback) {
            final Localization localization = Localization.getInstance();
            final Locale currentLocale = localization.getCurrentApplicationLocale();
            languageCode = IETFUtils.sanitize(currentLocale.toString());
        }

        // A null content resolver skips the override and leaves the stored subtype in place.
        if ((mOverrideUserAudioPreferenceBasedOnPlatformConfig.getValue()) &&
                (applicationContext.getContentResolver() != null)) {
            // Settings.Secure.getString returns null when the key is absent.
            final String ACCESSIBILITY_AUDIO_DESCRIPTION_PREFERENCE = Settings.Secure.getString(
                    applicationContext.getContentResolver(),
                    mAccessibilityAudioDescriptionsPlatformSettingsKey.getValue());
            DLog.logf("Accessibility settings value for descriptive Audio track: %s",
                      ACCESSIBILITY_AUDIO_DESCRIPTION_PREFERENCE);
            // The configured value is on the left, so a null platform setting simply fails the
            // match instead of throwing.
            if (mAccessibilitySettingsValueForAudioTrackPreference.getValue()
                    .equalsIgnoreCase(ACCESSIBILITY_AUDIO_DESCRIPTION_PREFERENCE)) {
                // Replaces the user's stored subtype whenever the platform setting matches. This
                // happens whether or not the language came from the fallback.
                audioTrackSubType = mAudioSubTypePreferenceBasedOnAccessibilitySettings.getValue();
            }
        }
        // The index is passed through unchanged in every branch.
        return new AudioTrackPreference(languageCode, audioTrackSubType, audioIndex);
    }

    @Nonnull
    public String getLiveAudioLanguage() {
        return mLiveAudioLanguage.getValue();
    }

    /**
     * Toast will be shown if it has been at least one day since the preferred language unavailable toast was shown.
     * @return true if toast can be shown, false otherwise
     */
    public boolean canShowPreferredLanguageUnavailableToast() {
        // With the default of 0, the difference is the full current epoch time, so this returns
        // true until a time is first recorded. If the toast is recorded at T, the result becomes
        // true again from T + 86,400,000 ms. A clock set backwards makes the difference negative,
        // so it returns false.
        return System.currentTimeMillis() - mLastTimeUnavailableToastShownMillis.getValue() >= TimeUnit.DAYS.toMillis(1);
    }

    /**
     * Call this method when you have shown the preferred language unavailable toast.
     */
    public void setPreferredLanguageUnavailableToastShownNow() {
        // Must be called after showing the toast; without it,
        // canShowPreferredLanguageUnavailableToast keeps returning true.
        mLastTimeUnavailableToastShownMillis.updateValue(System.currentTimeMillis());
    }
    
}
