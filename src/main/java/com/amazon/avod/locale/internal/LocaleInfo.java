package com.amazon.avod.locale.internal;

import com.amazon.avod.locale.error.LocalizationErrorCode;
import com.amazon.avod.locale.internal.SetDevicePreferredLanguageServiceClient.PreferenceType;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Represents the result of the computation of the locale to be used by the application to localize viewer facing strings.
 */
public class LocaleInfo {
    /**
     * Immutable value. Every field is null-checked in the constructor.
     */
    private final Locale mLocale;
    private final LocaleResolutionReason mLocaleResolutionReason;
    private final ImmutableSet<Locale> mSupportedLocales;
    private final Optional<LocalizationErrorCode> mLocalizationErrorCode;

    /**
     * Constructs a {@link LocaleInfo} using {@link Optional#absent()} as the error code by default.
     * @param locale The application locale.
     * @param localeResolutionReason The locale resolution reason.
     * @param supportedLocales The set of supported {@link Locale}s.
     */
    public LocaleInfo(@Nonnull final Locale locale,
                      @Nonnull final LocaleResolutionReason localeResolutionReason,
                      @Nonnull final ImmutableSet<Locale> supportedLocales) {
        // Use the four-argument form to attach a LocalizationErrorCode, as reportNewLocale does.
        this(locale, localeResolutionReason, supportedLocales, Optional.absent());
    }

    /**
     * Constructs a new {@link LocaleInfo} with the given {@link Locale}, resolution reason and error code.
     * @param locale The application {@link Locale}.
     * @param localeResolutionReason The {@link LocaleResolutionReason}.
     * @param supportedLocales The set of supported {@link Locale}s.
     * @param errorCodeOptional The {@link LocalizationErrorCode}.
     */
    public LocaleInfo(@Nonnull final Locale locale,
                      @Nonnull final LocaleResolutionReason localeResolutionReason,
                      @Nonnull final ImmutableSet<Locale> supportedLocales,
                      @Nonnull final Optional<LocalizationErrorCode> errorCodeOptional) {
        mLocale = Preconditions.checkNotNull(locale, "locale");
        mLocaleResolutionReason = Preconditions.checkNotNull(localeResolutionReason, "localeResolutionReason");
        mSupportedLocales = Preconditions.checkNotNull(supportedLocales, "supportedLocales");
        mLocalizationErrorCode = Preconditions.checkNotNull(errorCodeOptional, "errorCodeOptional");
    }

    /**
     * Gets the {@link Locale}.
     */
    @Nonnull
    public Locale getLocale() {
        return mLocale;
    }

    /**
     * Gets the {@link LocaleResolutionReason}.
     */
    @Nonnull
    public LocaleResolutionReason getLocaleResolutionReason() {
        return mLocaleResolutionReason;
    }

    /**
     * Gets the supported {@link Locale}s.
     */
    @Nonnull
    public ImmutableSet<Locale> getSupportedLocales() {
        return mSupportedLocales;
    }

    /**
     * Gets the {@link LocalizationErrorCode}.
     */
    @Nonnull
    public Optional<LocalizationErrorCode> getErrorCode() {
        return mLocalizationErrorCode;
    }

    /**
     * @see Object#toString()
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("locale", mLocale)
                .add("localeResolutionReason", mLocaleResolutionReason)
                .add("supportedLocales", mSupportedLocales)
                .add("localizationErrorCode", mLocalizationErrorCode)
                .toString();
    }

    /**
     * @see Object#equals(Object)
     */
    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof LocaleInfo)) {
            return false;
        }

        final LocaleInfo otherLocaleInfo = (LocaleInfo)other;
        // Equality ignores the supported locale set. Two results with the same locale, reason and
        // error code are equal even when the supported sets differ.
        return Objects.equal(mLocale, otherLocaleInfo.getLocale()) &&
                Objects.equal(mLocaleResolutionReason, otherLocaleInfo.getLocaleResolutionReason()) &&
                Objects.equal(mLocalizationErrorCode, otherLocaleInfo.getErrorCode());
    }

    /**
     * @see Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Uses the same three fields as equals, which keeps equals and hashCode consistent.
        return Objects.hashCode(mLocale, mLocaleResolutionReason, mLocalizationErrorCode);
    }

    /**
     * The reason why a particular locale was selected.
     */
    public enum LocaleResolutionReason {
        /**
         * The reasons that keep a user choice map to EXPLICIT, the OS and fallback based ones to
         * IMPLICIT, and the default-locale outcomes to SYSTEM_OVERRIDE.
         */
        NEW_LANGAUGE_AVAILABLE(PreferenceType.EXPLICIT),
        NEW_LANGUAGE_SUPPRESSED(PreferenceType.EXPLICIT),
        USER_PREFERRED(PreferenceType.EXPLICIT),
        OS_LANGUAGE(PreferenceType.IMPLICIT),
        MARKETPLACE_LANGUAGE(PreferenceType.IMPLICIT),
        LDS_FALLBACK(PreferenceType.IMPLICIT),
        APPLICATION_FALLBACK(PreferenceType.SYSTEM_OVERRIDE),
        OS_LOCALE_SUPPRESSED(PreferenceType.SYSTEM_OVERRIDE);

        private final PreferenceType mPreferenceType;

        private LocaleResolutionReason(@Nonnull final PreferenceType preferenceType) {
            mPreferenceType = Preconditions.checkNotNull(preferenceType, "preferenceType");
        }

        public PreferenceType getPreferenceType() {
            return mPreferenceType;
        }
    }
}
