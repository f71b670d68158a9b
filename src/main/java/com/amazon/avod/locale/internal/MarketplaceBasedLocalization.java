package com.amazon.avod.locale.internal;

import com.amazon.avod.locale.Localization;
import com.amazon.avod.locale.UnsupportedLocalizationTypeException;
import com.amazon.avod.util.DLog;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * App version implementation for marketplace-based localization.
 * Locale is always initially automatically determined from the last seen preferred language, with in-app locale
 * switching not supported.  User use OS language switching to modify/override application locale.
 */
public class MarketplaceBasedLocalization implements LocalizationVersion {
    /**
     * Source of the last seen preferred language. That language is matched against
     * KNOWN_CLIENT_SUPPORTED_LOCALES, not against the caller's supported set.
     */
    private final LocalizationConfig mLocalizationConfig;
    private final SystemLocaleTracker mSystemLocaleTracker;

    /**
     * Locales that the client codebase knows about.  Used when determining best application locale match.
     */
    public static final ImmutableSet<Locale> KNOWN_CLIENT_SUPPORTED_LOCALES = ImmutableSet.<Locale> builder()
            .add(new Locale("en", "GB"), new Locale("en", "US"), new Locale("de", "DE"), new Locale("ja", "JP"))
            .build();

    /**
     * Uses the shared singletons. The package-private constructor takes them directly.
     */
    public MarketplaceBasedLocalization() {
        this(LocalizationConfig.getInstance(), SystemLocaleTracker.getInstance());
    }

    MarketplaceBasedLocalization(@Nonnull final LocalizationConfig localizationConfig,
            @Nonnull final SystemLocaleTracker systemLocaleTracker) {
        mLocalizationConfig = Preconditions.checkNotNull(localizationConfig, "localizationConfig");
        mSystemLocaleTracker = Preconditions.checkNotNull(systemLocaleTracker, "systemLocaleTracker");
    }

    @Override
    @Nonnull
    public LocaleInfo resolveApplicationLocale(@Nonnull final ImmutableSet<Locale> supportedLocales) {
        // 1) OS pseudo-localization locale takes first precedence.
        final Optional<Locale> localeBasedOnOS = LocaleResolutionUtils.getOSPseudoLocalizationLocale(mSystemLocaleTracker);
        if (localeBasedOnOS.isPresent()) {
            return new LocaleInfo(localeBasedOnOS.get(), LocaleInfo.LocaleResolutionReason.OS_LANGUAGE, supportedLocales);
        }

        // 2) Language based on user's marketplace choice.  Since marketplace-based users can't switch locales anyways,
        //    supported locales we communicate aren't used for locale resolution checking.
        final Optional<Locale> localeBasedOnMarketplace = LocaleResolutionUtils.findClosestMatch(
                mLocalizationConfig.getLastSeenPreferredLanguage(), KNOWN_CLIENT_SUPPORTED_LOCALES);
        // Here the caller's supportedLocales only travel into LocaleInfo. A preferred language
        // with no close match among KNOWN_CLIENT_SUPPORTED_LOCALES falls through to the default
        // locale.
        if (localeBasedOnMarketplace.isPresent()) {
            return new LocaleInfo(localeBasedOnMarketplace.get(), LocaleInfo.LocaleResolutionReason.MARKETPLACE_LANGUAGE,
                    supportedLocales);
        }

        // 3) Ultimate fallback of just the default locale.
        return new LocaleInfo(LocaleResolutionUtils.DEFAULT_LOCALE, LocaleInfo.LocaleResolutionReason.APPLICATION_FALLBACK,
                supportedLocales);
    }

    /**
     * Always throws after logging. The locale cannot be changed in-app under this type, so callers
     * must handle the exception.
     */
    @Override
    @Nonnull
    public LocaleInfo reportNewLocale(@Nonnull final Locale userChosenLocale,
            ImmutableSet<Locale> supportedLocales) throws UnsupportedLocalizationTypeException {
        DLog.errorf("MarketplaceBasedLocalization does not support any locale switching in-app, locale is exclusively "
                    + "tied to marketplace.");
        throw new UnsupportedLocalizationTypeException(userChosenLocale, Localization.Type.MARKETPLACE_BASED);
    }

    /**
     * Always false, because the locale comes from OS pseudo-localization, the marketplace language
     * or the default, never from a user choice.
     */
    @Override
    public boolean isLocaleSelectionByUserRequired(final LocaleInfo localeInfo) {
        return false;
    }
}
