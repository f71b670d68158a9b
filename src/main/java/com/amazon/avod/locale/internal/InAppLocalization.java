/*
 * Picks the app locale for in-app localization and reports explicit user choices to the device
 * preferred language service. resolveApplicationLocale follows a fixed priority: the OS
 * pseudo-localization locale, then the stored user preference (which a newly supported locale
 * matching the device OS can replace), then the closest supported match to the device OS locale,
 * then the closest match to the last seen UX locale, then the default locale. reportNewLocale must
 * run off the main thread and turns service failures into an error code inside the returned
 * LocaleInfo instead of throwing. isLocaleSelectionByUserRequired flags the fallback and
 * suppressed outcomes.
 */
package com.amazon.avod.locale.internal;

import com.amazon.avod.http.RequestBuildException;
import com.amazon.avod.locale.error.LocalizationErrorCode;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.Preconditions2;
import com.amazon.bolthttp.BoltException;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Locale;

import javax.annotation.Nonnull;

public class InAppLocalization implements LocalizationVersion {
    private final SetDevicePreferredLanguageServiceClient mSetDevicePreferredLanguageServiceClient;
    private final SystemLocaleTracker mSystemLocaleTracker;
    private final LocalizationConfig mLocalizationConfig;

    /**
     * Wires the singleton tracker and config with a new service client; the second constructor
     * takes all three explicitly.
     */
    public InAppLocalization() {
        this(new SetDevicePreferredLanguageServiceClient(), SystemLocaleTracker.getInstance(), LocalizationConfig.getInstance());
    }

    public InAppLocalization(@Nonnull final SetDevicePreferredLanguageServiceClient setDevicePreferredLanguageServiceClient,
                             @Nonnull final SystemLocaleTracker systemLocaleTracker,
                             @Nonnull final LocalizationConfig localizationConfig) {
        Preconditions.checkNotNull(setDevicePreferredLanguageServiceClient, "setDevicePreferredLanguageServiceClient");
        Preconditions.checkNotNull(systemLocaleTracker, "systemLocaleTracker");
        Preconditions.checkNotNull(localizationConfig, "localizationConfig");

        mSetDevicePreferredLanguageServiceClient = setDevicePreferredLanguageServiceClient;
        mSystemLocaleTracker = systemLocaleTracker;
        mLocalizationConfig = localizationConfig;
    }

    @Override
    @Nonnull
    public LocaleInfo resolveApplicationLocale(@Nonnull final ImmutableSet<Locale> supportedLocales) {
        // An OS pseudo-localization locale overrides everything, including an explicit user
        // choice, and is reported as OS_LANGUAGE.
        final Optional<Locale> osPseudoLocalizationLocale =
                LocaleResolutionUtils.getOSPseudoLocalizationLocale(mSystemLocaleTracker);
        if (osPseudoLocalizationLocale.isPresent()) {
            return new LocaleInfo(osPseudoLocalizationLocale.get(),
                                  LocaleInfo.LocaleResolutionReason.OS_LANGUAGE,
                                  supportedLocales);
        }

        final Locale deviceOsLocale = mSystemLocaleTracker.getDeviceOSLocale();
        final Optional<Locale> userPreferredLocaleOptional = mLocalizationConfig.getUserPreferredLocale();
        if (userPreferredLocaleOptional.isPresent()) {
            // The user has previously explicitly selected a locale, but we maintain which locales were available at the
            // time of the last resolution so as to accurately determine if any new locales have become available.
            final ImmutableSet<Locale> lastResolvedSupportedLocaleSet = mLocalizationConfig.getLastResolvedSupportedLocaleSet();
            // New languages are those supported now but absent at the last resolution: supported
            // {en_US, fr_FR, de_DE} against a last set of {en_US, fr_FR} gives {de_DE}. A locale
            // dropped since then does not count.
            final ImmutableSet<Locale> newLanguages = ImmutableSet.copyOf(Sets.difference(supportedLocales, lastResolvedSupportedLocaleSet));
            if (!newLanguages.isEmpty()) {
                DLog.logf("Localization (in-app): detected new locales during resolution attempt: %s. Previously supported: %s",
                          newLanguages, lastResolvedSupportedLocaleSet);
            } else {
                DLog.logf("Localization (in-app): did not detect new locales during resolution attempt: %s", lastResolvedSupportedLocaleSet);
            }

            // If the device os locale matches one of the new locales, it replaces the user preference unless it is suppressed.
            final Optional<Locale> newDeviceOsSupportedLocale = LocaleResolutionUtils.findClosestMatch(deviceOsLocale, newLanguages);
            // Only new languages are searched, so a device locale that was already supported at
            // the last resolution never overrides the user preference.
            if (newDeviceOsSupportedLocale.isPresent()) {
                // The suppression set is read from LocalizationConfig.getInstance(), not from the
                // config given to the constructor.
                if (LocalizationConfig.getInstance().getLocaleSuppressAutoSelectSet().contains(newDeviceOsSupportedLocale.get())) {
                    // A suppressed match keeps the user's locale but reports
                    // NEW_LANGUAGE_SUPPRESSED, which lets the dialog coordinator record the
                    // previous locale and mark the dialog as suppressed.
                    return new LocaleInfo(userPreferredLocaleOptional.get(),
                                          LocaleInfo.LocaleResolutionReason.NEW_LANGUAGE_SUPPRESSED,
                                          supportedLocales);
                } else {
                    // Switches to the newly supported OS locale; NEW_LANGAUGE_AVAILABLE makes the
                    // dialog coordinator clear the stored user preference.
                    return new LocaleInfo(newDeviceOsSupportedLocale.get(),
                                          LocaleInfo.LocaleResolutionReason.NEW_LANGAUGE_AVAILABLE,
                                          supportedLocales);
                }
            }

            // No new language matches the device OS locale, so the explicit preference stands.
            return new LocaleInfo(userPreferredLocaleOptional.get(),
                                  LocaleInfo.LocaleResolutionReason.USER_PREFERRED,
                                  supportedLocales);
        }

        // Reached only when no user preference is stored.
        final Optional<Locale> deviceOsSupportedLocalOptional = LocaleResolutionUtils.findClosestMatch(deviceOsLocale, supportedLocales);
        if (deviceOsSupportedLocalOptional.isPresent()) {
            if (LocalizationConfig.getInstance().getLocaleSuppressAutoSelectSet().contains(deviceOsSupportedLocalOptional.get())) {
                // A suppressed OS match is not used. The default locale is returned instead, with
                // a reason that isLocaleSelectionByUserRequired treats as needing a user choice.
                return new LocaleInfo(LocaleResolutionUtils.DEFAULT_LOCALE,
                        LocaleInfo.LocaleResolutionReason.OS_LOCALE_SUPPRESSED, supportedLocales);
            } else {
                return new LocaleInfo(deviceOsSupportedLocalOptional.get(), LocaleInfo.LocaleResolutionReason.OS_LANGUAGE, supportedLocales);
            }
        }

        // Tried only when the device OS locale has no supported match.
        final Optional<Locale> localizationDataServiceFallbackOptional =
                LocaleResolutionUtils.findClosestMatch(mLocalizationConfig.getLastSeenUxLocale(), supportedLocales);
        if (localizationDataServiceFallbackOptional.isPresent()) {
            return new LocaleInfo(localizationDataServiceFallbackOptional.get(),
                                  LocaleInfo.LocaleResolutionReason.LDS_FALLBACK,
                                  supportedLocales);
        }

        // Nothing matched. APPLICATION_FALLBACK also makes isLocaleSelectionByUserRequired return
        // true.
        return new LocaleInfo(LocaleResolutionUtils.DEFAULT_LOCALE,
                              LocaleInfo.LocaleResolutionReason.APPLICATION_FALLBACK,
                              supportedLocales);
    }

    @Override
    @Nonnull
    public LocaleInfo reportNewLocale(@Nonnull final Locale locale, final ImmutableSet<Locale> supportedLocales) {
        // The service call below is made inline in this method, so it must stay off the main
        // thread.
        Preconditions2.checkNotMainThread();
        Preconditions.checkNotNull(locale, "locale");

        // Stays null on success. Each catch sets the code for its failure kind, and the locale is
        // returned in every case.
        LocalizationErrorCode localizationErrorCode = null;
        try {
            // Sent as an EXPLICIT preference, which matches the USER_PREFERRED reason returned
            // below.
            mSetDevicePreferredLanguageServiceClient.setLanguage(SetDevicePreferredLanguageServiceClient.PreferenceType.EXPLICIT, locale);
        } catch (final BoltException e) {
            localizationErrorCode = LocalizationErrorCode.SDPL_NETWORK_ERROR;
            DLog.exceptionf(e);
        } catch (final RequestBuildException e) {
            localizationErrorCode = LocalizationErrorCode.SDPL_INVALID_REQUEST;
            DLog.exceptionf(e);
        } catch (final SetDevicePreferredLanguageServiceClient.SetDevicePreferredLanguageError e) {
            localizationErrorCode = LocalizationErrorCode.SDPL_CALL_FAILED;
            DLog.exceptionf(e);
        }

        // Errors are not reported for debug supported locales.
        if (mLocalizationConfig.getDebugSupportedLocales().contains(locale)) {
            // This runs after the service call, so debug locales are still sent to the service.
            // Only the error is discarded, and the result for such a locale never carries an error
            // code.
            localizationErrorCode = null;
        }

        // The locale is returned as USER_PREFERRED even when the call failed; a caller sees the
        // failure only through the Optional error code.
        return new LocaleInfo(locale,
                LocaleInfo.LocaleResolutionReason.USER_PREFERRED,
                supportedLocales,
                Optional.fromNullable(localizationErrorCode));
    }

    /**
     * Returns true only for APPLICATION_FALLBACK, LDS_FALLBACK and OS_LOCALE_SUPPRESSED, the
     * outcomes not taken from a user choice or the device OS locale. A null localeInfo throws
     * NullPointerException.
     */
    @Override
    @Nonnull
    public boolean isLocaleSelectionByUserRequired(final LocaleInfo localeInfo) {
        final LocaleInfo.LocaleResolutionReason localeResolutionReason = localeInfo.getLocaleResolutionReason();
        return localeResolutionReason.equals(LocaleInfo.LocaleResolutionReason.APPLICATION_FALLBACK) ||
                localeResolutionReason.equals(LocaleInfo.LocaleResolutionReason.LDS_FALLBACK) ||
                localeResolutionReason.equals(LocaleInfo.LocaleResolutionReason.OS_LOCALE_SUPPRESSED);
    }
}
