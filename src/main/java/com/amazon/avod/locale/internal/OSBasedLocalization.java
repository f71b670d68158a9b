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
 * App version implementation for OS-based localization;  Locale matches best device OS locale, and in-app locale
 * selection is not supported (users should use OS language switching if overriding application locale is necessary).
 */
public class OSBasedLocalization implements LocalizationVersion {
    private final SystemLocaleTracker mSystemLocaleTracker;

    public OSBasedLocalization() {
        this(SystemLocaleTracker.getInstance());
    }

    OSBasedLocalization(@Nonnull final SystemLocaleTracker systemLocaleTracker) {
        mSystemLocaleTracker = Preconditions.checkNotNull(systemLocaleTracker, "systemLocaleTracker");
    }

    /**
     * Unlike the marketplace version, the device OS locale is matched against the caller's
     * supportedLocales, so the result depends on what the caller passes.
     */
    @Override
    @Nonnull
    public LocaleInfo resolveApplicationLocale(@Nonnull final ImmutableSet<Locale> supportedLocales) {
        // 1) OS pseudo-localization locale takes first precedence.
        final Optional<Locale> localeBasedOnOS = LocaleResolutionUtils.getOSPseudoLocalizationLocale(mSystemLocaleTracker);
        if (localeBasedOnOS.isPresent()) {
            return new LocaleInfo(localeBasedOnOS.get(), LocaleInfo.LocaleResolutionReason.OS_LANGUAGE,
                    supportedLocales);
        }

        // 2) Best match for current device OS locale.
        final Optional<Locale> localeBasedOnOSDevice = LocaleResolutionUtils.findClosestMatch(
                mSystemLocaleTracker.getDeviceOSLocale(), supportedLocales);
        // Both the pseudo-localization locale and a device match are reported as OS_LANGUAGE, so
        // the reason alone does not tell them apart.
        if (localeBasedOnOSDevice.isPresent()) {
            return new LocaleInfo(localeBasedOnOSDevice.get(), LocaleInfo.LocaleResolutionReason.OS_LANGUAGE,
                    supportedLocales);
        }

        // 3) Ultimate fallback of just the default locale.
        return new LocaleInfo(LocaleResolutionUtils.DEFAULT_LOCALE, LocaleInfo.LocaleResolutionReason.APPLICATION_FALLBACK,
                supportedLocales);
    }

    /**
     * Always throws after logging. There is no in-app switching under this type.
     */
    @Override
    @Nonnull
    public LocaleInfo reportNewLocale(@Nonnull final Locale userChosenLocale,
            ImmutableSet<Locale> supportedLocales) throws UnsupportedLocalizationTypeException {
        DLog.errorf("OSBasedLocalization does not support any locale switching in-app, locale is exclusively tied "
                    + "to marketplace.");
        throw new UnsupportedLocalizationTypeException(userChosenLocale, Localization.Type.OS_BASED);
    }

    /**
     * Always false, since the locale is never picked by the user in-app.
     */
    @Override
    public boolean isLocaleSelectionByUserRequired(final LocaleInfo localeInfo) {
        return false;
    }
}
