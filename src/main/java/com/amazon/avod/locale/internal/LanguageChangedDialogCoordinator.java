package com.amazon.avod.locale.internal;

import com.amazon.avod.locale.Localization;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Used to notify the system that a particular locale has changed so the system can inform the customer if needed.
 */
public class LanguageChangedDialogCoordinator {
    private static final Locale MAGELLAN_V1_LOCALE = new Locale("en", "US");
    private final LocalizationConfig mLocalizationConfig;

    public LanguageChangedDialogCoordinator(@Nonnull final LocalizationConfig localizationConfig) {
        // Rejects null at construction, so no later method checks the config.
        mLocalizationConfig = Preconditions.checkNotNull(localizationConfig, "localizationConfig");
    }

    /**
     * Sets the language changed dialog parameters.
     *
     * @param newLocale The new {@link Locale}.
     * @param previousLocale The previous {@link Locale}.
     * @param localeResolutionReason The {@link com.amazon.avod.locale.internal.LocaleInfo.LocaleResolutionReason}.
     * @param localizationType The {@link Localization.Type}.
     */
    public void onLocaleResolution(@Nonnull final Locale newLocale,
                                   @Nonnull final Locale previousLocale,
                                   @Nonnull final LocaleInfo.LocaleResolutionReason localeResolutionReason,
                                   @Nonnull final Localization.Type localizationType) {
        Preconditions.checkNotNull(newLocale, "newLocale");
        Preconditions.checkNotNull(previousLocale, "oldLocale");
        Preconditions.checkNotNull(localeResolutionReason, "localeResolutionReason");
        Preconditions.checkNotNull(localizationType, "localizationType");

        /*
         * If this is not in-app localization, any pending in-app notification is cleared.
         */
        if (localizationType != Localization.Type.IN_APP) {
            // Runs before the reason checks, so a non in-app call with one of the reasons below
            // still records a previous locale.
            mLocalizationConfig.clearPreviousLocaleForLanguageChangedDialog();
        }

        /*
         * If a new language has been selected automatically, clear the persisted user selection and remember
         * the previous locale for the language changed dialog.
         */
        if (localeResolutionReason == LocaleInfo.LocaleResolutionReason.NEW_LANGAUGE_AVAILABLE) {
            // Clearing the stored preference means later resolutions no longer keep the old user
            // choice. The previous locale is kept so the dialog can name it.
            mLocalizationConfig.clearUserPreferredLocale();
            mLocalizationConfig.setPreviousLocaleForLanguageChangedDialog(previousLocale);
            mLocalizationConfig.setIsSuppressedLanguageChangedDialog(false);
        } else if (localeResolutionReason == LocaleInfo.LocaleResolutionReason.NEW_LANGUAGE_SUPPRESSED) {
            // Keep the user preference; remember the previous locale and mark the dialog as suppressed.
            mLocalizationConfig.setPreviousLocaleForLanguageChangedDialog(previousLocale);
            // Here the user preference stays. The suppressed flag tells the dialog that no switch
            // took place.
            mLocalizationConfig.setIsSuppressedLanguageChangedDialog(true);
        }
    }

    /**
     * Gets the previous {@link Locale} for the language changed dialog.
     */
    @Nonnull
    public Optional<Locale> getLanguageChangeDialogLocale() {
        return mLocalizationConfig.getPreviousLocaleForLanguageChangedDialog();
    }

    /**
     * Clears the previous locale for the language changed dialog.
     */
    public void markDialogAsShown() {
        // Clears only the stored previous locale. This method does not reset the suppressed flag.
        mLocalizationConfig.clearPreviousLocaleForLanguageChangedDialog();
    }
}
