/*
 * Holds the app's localization settings as configuration values registered under the
 * "Localization" name, mixing server-supplied values (localization type, supported, variation and
 * auto-select-suppression locale sets, string set id, close-match map) with locally written state
 * (last displayed, preferred, last seen and last reported locales). `initialize` runs a one-time
 * migration, guarded by a persisted flag, that copies the older field copies from the nested
 * legacy config into this class's LOCALIZATION-typed fields. Debug overrides (debug localization
 * type, pseudo-locales) take effect only when the beta or debug-configuration checks pass. Getters
 * wrap nullable values in Optional and build supported-locale sets as unions of several sources.
 */
package com.amazon.avod.locale.internal;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import com.amazon.avod.config.TerritoryConfig;
import com.amazon.avod.core.Framework;
import com.amazon.avod.locale.Localization;
import com.amazon.avod.util.BetaConfig;
import com.amazon.avod.util.InitializationLatch;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * <p>
 * Localization configs are managed here. Use the exposed setter methods to change them.
 * </p>
 * 
 * <ul>
 *   <li>mLocalizationType stores what Localization.Type is used. Supports exposing the Type externally.</li>
 *   <li>mDebugLocalizationType is used for debug settings.</li>
 *   <li>mLastDisplayedLocale stores the currently displayed locale on screen (vs the locale that was resolved in the past)</li>
 *   <li>mLastReportedLocaleToLDS keeps track of the last locale reported to LDS</li>
 *   <li>mLastResolvedSupportedLocaleSet keeps track of the set of locales used for the last resolution.</li>
 *   <li>mLastDisplayedLocalizationType and mLastDisplayedLocale store what was last displayed.</li>
 *   <li>mUserPreferredLocale stores the locale the user explicitly marked as preferred</li>
 *   <li>mLastSeenUxLocale keeps track of the last seen UX locale from TerritoryConfig to detect changes (including nulls)</li>
 *   <li>mLastSeenPreferredLanguage keeps track of the last seen preferred language from TerritoryConfig to detect changes (including nulls)</li>
 * </ul>
 */
public class LocalizationConfig extends ConfigBase
{
    /**
     * Older declarations of the same settings under the same "Localization" name, using
     * PERSISTENT, ACCOUNT and INTERNAL config types; in the shown code its fields are read only by
     * performUpgrade.
     */
    private static class LegacyLocalizationConfig extends ConfigBase {
        public static LegacyLocalizationConfig getInstance() {
            return SingletonHolder.INSTANCE;
        }

        protected LegacyLocalizationConfig() {
            super("Localization");
        }

        /**
         * Java initializes this holder only on first access to INSTANCE, so the legacy config is
         * not built until getInstance is first called, which in the shown code happens only inside
         * performUpgrade.
         */
        private static class SingletonHolder {
            private static final LegacyLocalizationConfig INSTANCE = new LegacyLocalizationConfig();
        }
        
        public static final String DEFAULT_STRING_SET_ID = "android-all-2";

        final ConfigurationValue<Localization.Type> mDebugLocalizationType =
                newEnumConfigValue("debugLocalizationType", null, Localization.Type.class, ConfigType.PERSISTENT);

        final ConfigurationValue<Locale> mLastDisplayedLocale =
                newLocaleConfigValue("lastDisplayedLocale", null, ConfigType.PERSISTENT);

        final ConfigurationValue<Localization.Type> mLastDisplayedLocalizationType =
                newEnumConfigValue("lastDisplayedLocalizationType", null, Localization.Type.class, ConfigType.PERSISTENT);

        final ConfigurationValue<Locale> mLastReportedLocaleToLDS =
                newLocaleConfigValue("lastReportedLocaleToLDS", null, ConfigType.PERSISTENT);

        final ConfigurationValue<Locale> mUserPreferredLocale =
                newLocaleConfigValue("userPreferredLocale", null, ConfigType.ACCOUNT);

        final ConfigurationValue<ImmutableSet<Locale>> mUnreleasedSupportedLocaleSet =
                newLocaleSetConfigValue("unreleasedSupportedLocaleList", ImmutableSet.of(), ConfigType.PERSISTENT);

        final ConfigurationValue<ImmutableSet<Locale>> mDebugSupportedLocaleSet =
                newLocaleSetConfigValue("debugSupportedLocaleList", ImmutableSet.of(), ConfigType.PERSISTENT);

        /**
         * The default refers to the outer class's six-locale set, the same default the current
         * mLastResolvedSupportedLocaleSet uses.
         */
        final ConfigurationValue<ImmutableSet<Locale>> mLastResolvedSupportedLocaleSet =
                newLocaleSetConfigValue("lastResolvedSupportedLocaleSet", MAGELLAN_V2_SUPPORTED_LOCALES, ConfigType.PERSISTENT);

        final ConfigurationValue<ImmutableSet<Locale>> mNewLocalesWithStrings =
                newLocaleSetConfigValue("localesWithStrings", ImmutableSet.of(), ConfigType.PERSISTENT);

        final ConfigurationValue<Boolean> mShouldUseHardCodedStringOverrides =
                newBooleanConfigValue("shouldUseHardCodedStringOverrides", false, ConfigType.INTERNAL);

        private final ConfigurationValue<Locale> mPreviousLocaleForLanguageChangedDialog =
                newLocaleConfigValue("previousLocaleForLanguageChangedDialog", null, ConfigType.INTERNAL);

        final ConfigurationValue<Boolean> mShouldAppendStringIds =
                newBooleanConfigValue("shouldAppendStringIds", false, ConfigType.INTERNAL);
    }
    /**
     * volatile makes the instance swapped in by resetInstance visible to threads that later call
     * getInstance; a thread that already holds the old instance keeps using it.
     */
    private static class SingletonHolder {
        private static volatile LocalizationConfig sInstance = new LocalizationConfig();
    }

    public static final String DEFAULT_STRING_SET_ID = "android-all-2";
    /**
     * Parsed by newStringMapConfigValue with "," between entries and ":" between key and value, so
     * the default yields seven keys such as "zh_HK" -> "zh_TW", each mapping to "zh_TW".
     */
    public static final String REFINED_CLOSE_MATCH_LOCALIZATION_MAPPING = "zh_HK:zh_TW,zh_SG:zh_TW,zh_MO:zh_TW,zh_CA:zh_TW,zh_AU:zh_TW,zh_GB:zh_TW,zh_US:zh_TW";

    public static final Locale LEGACY_ENGLISH_UK = new Locale("en", "GB");
    public static final Locale GLOBAL_ENGLISH = new Locale("en", "US");
    /**
     * Six locales; the default for both the server-supplied supported set and the last resolved
     * set.
     */
    public static final ImmutableSet<Locale> MAGELLAN_V2_SUPPORTED_LOCALES = ImmutableSet.<Locale>builder()
            .add(GLOBAL_ENGLISH)
            .add(new Locale("es", "ES"))
            .add(new Locale("fr", "FR"))
            .add(new Locale("it", "IT"))
            .add(new Locale("pt", "BR"))
            .add(new Locale("de", "DE"))
            .build();
    /**
     * The six supported locales plus three more, nine in all; getLocalesWithStrings always
     * includes these regardless of what is stored.
     */
    public static final ImmutableSet<Locale> COMPILE_TIME_SUPPORTED_LOCALES = ImmutableSet.<Locale>builder()
            .addAll(MAGELLAN_V2_SUPPORTED_LOCALES)
            .add(LEGACY_ENGLISH_UK)
            .add(new Locale("ja", "JP"))
            .add(new Locale("nl", "NL"))
            .build();
    /* Changes in variant can be denoted below */
    public static final ImmutableSet<Locale> LOCALES_WITH_VARIATION = ImmutableSet.<Locale>builder()
            .add(new Locale("pt", "BR")).build();
    /**
     * The two pseudo-locales are appended to the debug supported set only when debug configuration
     * or internal beta is enabled.
     */
    public static final Locale AMAZON_PSEUDO_LOCALIZATION_ACCENTED_LOCALE = new Locale("en", "XD");
    public static final Locale AMAZON_PSEUDO_LOCALIZATION_RTL_LOCALE = new Locale("ar","XD");
    public static final ImmutableSet<Locale> AMAZON_PSEUDO_LOCALIZATION_LOCALES = ImmutableSet.<Locale>builder()
            .add(AMAZON_PSEUDO_LOCALIZATION_ACCENTED_LOCALE)
            .add(AMAZON_PSEUDO_LOCALIZATION_RTL_LOCALE).build();

    /**
     * Maps Android's own pseudo-locales to the Amazon pseudo-locales.
     * XA - Accented English
     * XB - Fake Bidi Arabic (Pseudo Right to Left)
     */
    public static final ImmutableMap<Locale, Locale> ANDROID_PSEUDO_LOCALIZATION_MAPPING = ImmutableMap.<Locale, Locale>builder()
            .put(new Locale("en", "XA"), AMAZON_PSEUDO_LOCALIZATION_ACCENTED_LOCALE)
            .put(new Locale("ar", "XB"), AMAZON_PSEUDO_LOCALIZATION_RTL_LOCALE)
            .build();

    /**
     * Fixed display strings keyed by locale, covering both pseudo-locales plus three regular
     * locales; lookups for any other locale find no entry here.
     */
    public static final ImmutableMap<Locale, String> LOCALES_WITH_CUSTOM_DISPLAY_NAMES = ImmutableMap.<Locale, String>builder()
            .put(AMAZON_PSEUDO_LOCALIZATION_ACCENTED_LOCALE, "[\u59cb\u59cb\u00c8\u0144\u011f\u0142\u012b\u015bh\u308a\u308a]   (en_XD)")
            .put(AMAZON_PSEUDO_LOCALIZATION_RTL_LOCALE, "English: RTL    (ar_XD)")
            .put(new Locale("zh", "CN"), "简体中文")
            .put(new Locale("zh", "TW"), "繁體中文")
            .put(new Locale("id","ID"), "Bahasa Indonesia")
            .build();

    /**
     * Started with a 30 ms limit at the top of initialize and completed at its end, bracketing the
     * migration.
     */
    private final InitializationLatch mInitializationLatch = new InitializationLatch(this);


    /**
     * ENCAPSULATED CONFIGURATIONS
     */
    private final ConfigurationValue<Boolean> mLocalizationPersistenceUpgrade =
            newBooleanConfigValue("localizationPersistenceUpgradeComplete", false, ConfigType.LOCALIZATION);
    
    /**
     * Server-supplied, defaulting to IN_APP; getLocalizationType returns it only when no active
     * debug override exists.
     */
    private final ConfigurationValue<Localization.Type> mLocalizationType =
            newEnumConfigValue("localizationType", Localization.Type.IN_APP, Localization.Type.class, ConfigType.SERVER);

    /**
     * Stored even in release builds, but getDebugLocalizationType ignores it unless beta or debug
     * configuration is enabled.
     */
    private final ConfigurationValue<Localization.Type> mDebugLocalizationType =
            newEnumConfigValue("debugLocalizationType", null, Localization.Type.class, ConfigType.LOCALIZATION);

    private final ConfigurationValue<Locale> mLastDisplayedLocale =
            newLocaleConfigValue("lastDisplayedLocale", null, ConfigType.LOCALIZATION);

    private final ConfigurationValue<Localization.Type> mLastDisplayedLocalizationType =
            newEnumConfigValue("lastDisplayedLocalizationType", null, Localization.Type.class, ConfigType.LOCALIZATION);

    private final ConfigurationValue<Locale> mLastReportedLocaleToLDS =
            newLocaleConfigValue("lastReportedLocaleToLDS", null, ConfigType.LOCALIZATION);

    private final ConfigurationValue<Locale> mUserPreferredLocale =
            newLocaleConfigValue("userPreferredLocale", null, ConfigType.LOCALIZATION);

    /**
     * Seeded from TerritoryConfig during the migration rather than copied from the legacy config,
     * since the legacy config has no such field.
     */
    private final ConfigurationValue<Locale> mLastSeenUxLocale =
            newLocaleConfigValue("lastSeenUxLocale", null, ConfigType.LOCALIZATION);

    private final ConfigurationValue<Locale> mLastSeenPreferredLanguage =
            newLocaleConfigValue("lastSeenPreferredLanguage", null, ConfigType.LOCALIZATION);

    /**
     * Server-supplied public set; getSupportedLocales returns it as-is when no unreleased or debug
     * locales exist.
     */
    private final ConfigurationValue<ImmutableSet<Locale>> mSupportedLocaleSet =
            newLocaleSetConfigValue("supportedLocaleList", MAGELLAN_V2_SUPPORTED_LOCALES, ConfigType.SERVER);

    private final ConfigurationValue<ImmutableSet<Locale>> mUnreleasedSupportedLocaleSet =
            newLocaleSetConfigValue("unreleasedSupportedLocaleList", ImmutableSet.of(), ConfigType.LOCALIZATION);

    private final ConfigurationValue<ImmutableSet<Locale>> mDebugSupportedLocaleSet =
            newLocaleSetConfigValue("debugSupportedLocaleList", ImmutableSet.of(), ConfigType.LOCALIZATION);

    private final ConfigurationValue<ImmutableSet<Locale>> mLastResolvedSupportedLocaleSet =
            newLocaleSetConfigValue("lastResolvedSupportedLocaleSet", MAGELLAN_V2_SUPPORTED_LOCALES, ConfigType.LOCALIZATION);

    /**
     * Server-supplied; defaults to the single pt_BR locale from LOCALES_WITH_VARIATION.
     */
    private final ConfigurationValue<ImmutableSet<Locale>> mLocalesWithVariation =
            newLocaleSetConfigValue("localesWithVariation", LOCALES_WITH_VARIATION, ConfigType.SERVER);

    private final ConfigurationValue<ImmutableSet<Locale>> mNewLocalesWithStrings =
            newLocaleSetConfigValue("localesWithStrings", ImmutableSet.of(), ConfigType.LOCALIZATION);

    private final ConfigurationValue<Boolean> mShouldUseHardCodedStringOverrides =
            newBooleanConfigValue("shouldUseHardCodedStringOverrides", false, ConfigType.LOCALIZATION);

    /*
     * Client Only
     */
    private final ConfigurationValue<String> mBorgStringSetId =
            newStringConfigValue("borgStringSetId", DEFAULT_STRING_SET_ID, ConfigType.SERVER);

    /**
     * Server-supplied and defaults to true when the server sends nothing.
     */
    private final ConfigurationValue<Boolean> mShouldUseGlobalEnglishFromLMS =
            newBooleanConfigValue("shouldUseGlobalEnglishFromLMS", true, ConfigType.SERVER);
    

    /**
     * LANGUAGE CHANGED DIALOG
     */
    private final ConfigurationValue<Locale> mPreviousLocaleForLanguageChangedDialog =
            newLocaleConfigValue("previousLocaleForLanguageChangedDialog", null, ConfigType.LOCALIZATION);

    private final ConfigurationValue<Boolean> mShouldAppendStringIds =
            newBooleanConfigValue("shouldAppendStringIds", false, ConfigType.LOCALIZATION);

    /**
     * Server-supplied string map; defaults to the parsed REFINED_CLOSE_MATCH_LOCALIZATION_MAPPING.
     */
    private final ConfigurationValue<Map<String, String>> mRefinedCloseMatchLocaleMap =
            newStringMapConfigValue("refinedCloseMatchLocaleMap", REFINED_CLOSE_MATCH_LOCALIZATION_MAPPING, ",", ":", ConfigType.SERVER);

    /**
     * Server-supplied set, empty by default, exposed unchanged by getLocaleSuppressAutoSelectSet.
     */
    private final ConfigurationValue<ImmutableSet<Locale>> mLocaleSuppressAutoSelectSet =
            newLocaleSetConfigValue("localeSuppressAutoSelectSet", ImmutableSet.of(), ConfigType.SERVER);

    /**
     * Has no legacy counterpart, so the migration leaves it at its default of false.
     */
    private final ConfigurationValue<Boolean> mIsSuppressedLanguageChangedDialog =
            newBooleanConfigValue("isSuppressedLanguageChangedDialog", false, ConfigType.LOCALIZATION);

    /**
     * Uses the same "Localization" name as the legacy config; protected so only subclasses or this
     * package can build instances outside the singleton.
     */
    protected LocalizationConfig() {
        super("Localization");
    }

    public static LocalizationConfig getInstance() {
        return SingletonHolder.sInstance;
    }

    /**
     * Replaces the shared instance with a fresh one whose latch has not run; the migration flag is
     * read again when initialize is called on it.
     */
    public static void resetInstance() {
        SingletonHolder.sInstance = new LocalizationConfig();
    }

    /**
     * The migration flag is written only after performUpgrade returns, so if copying throws, the
     * flag stays false and the next initialize retries the migration.
     */
    public void initialize() {
        mInitializationLatch.start(30, TimeUnit.MILLISECONDS);

        if (!mLocalizationPersistenceUpgrade.getValue()) {
            performUpgrade();
            mLocalizationPersistenceUpgrade.updateValue(true);
        }

        mInitializationLatch.complete();
    }

    // Copies values from the legacy persisted config into the current one
    private void performUpgrade() {
        // First use creates the legacy instance through its lazy holder.
        LegacyLocalizationConfig legacyConfig = LegacyLocalizationConfig.getInstance();

        // Server-typed values (localization type, supported set, variation set, string set id,
        // close-match map, suppress set) are not copied, since only locally written values are
        // migrated.
        this.mLastDisplayedLocalizationType.updateValue(legacyConfig.mLastDisplayedLocalizationType.getValue());
        this.mLastDisplayedLocale.updateValue(legacyConfig.mLastDisplayedLocale.getValue());
        this.mLastResolvedSupportedLocaleSet.updateValue(legacyConfig.mLastResolvedSupportedLocaleSet.getValue());
        this.mUserPreferredLocale.updateValue(legacyConfig.mUserPreferredLocale.getValue());
        this.mUnreleasedSupportedLocaleSet.updateValue(legacyConfig.mUnreleasedSupportedLocaleSet.getValue());
        this.mDebugSupportedLocaleSet.updateValue(legacyConfig.mDebugSupportedLocaleSet.getValue());
        this.mShouldUseHardCodedStringOverrides.updateValue(legacyConfig.mShouldUseHardCodedStringOverrides.getValue());
        this.mShouldAppendStringIds.updateValue(legacyConfig.mShouldAppendStringIds.getValue());
        // Copied even though it only takes effect under beta or debug configuration, so an
        // override set before the migration survives it.
        this.mDebugLocalizationType.updateValue(legacyConfig.mDebugLocalizationType.getValue());
        this.mLastReportedLocaleToLDS.updateValue(legacyConfig.mLastReportedLocaleToLDS.getValue());
        this.mNewLocalesWithStrings.updateValue(legacyConfig.mNewLocalesWithStrings.getValue());
        // Fields with no legacy counterpart, such as the suppressed-dialog flag, keep their
        // defaults.
        this.mPreviousLocaleForLanguageChangedDialog.updateValue(legacyConfig.mPreviousLocaleForLanguageChangedDialog.getValue());
        
        // Records the current TerritoryConfig values as already seen; an absent value from
        // toOptionalLocale becomes null through orNull, and null counts as a seen value.
        this.mLastSeenUxLocale.updateValue(LocaleResolutionUtils.toOptionalLocale(TerritoryConfig.getInstance().getUxLocale()).orNull());
        this.mLastSeenPreferredLanguage.updateValue(LocaleResolutionUtils.toOptionalLocale(TerritoryConfig.getInstance().getPreferredLanguage()).orNull());
    }

    /**
     * Locale Version Types Exposure
     */
    @Nonnull
    public Localization.Type getLocalizationType() {
        // A debug override, when active, wins; otherwise the server value is used, so with no
        // override and no server value the result is IN_APP.
        return getDebugLocalizationType().or(mLocalizationType.getValue());
    }

    public void setDebugLocalizationType(@Nullable final Localization.Type debugOverrideLocalityType) {
        mDebugLocalizationType.updateValue(debugOverrideLocalityType);
    }

    @Nonnull
    public Optional<Localization.Type> getDebugLocalizationType() {
        // Returns absent in builds that are neither beta nor debug-configured, even if an override
        // is stored; the stored value itself is left untouched.
        if (!BetaConfig.getInstance().isBeta() && !Framework.isDebugConfigurationEnabled()) {
            return Optional.absent();
        }

        return Optional.fromNullable(mDebugLocalizationType.getValue());
    }

    @Nonnull
    public Optional<Locale> getUserPreferredLocale() {
        return Optional.fromNullable(mUserPreferredLocale.getValue());
    }

    /**
     * Rejects null with a NullPointerException; clearUserPreferredLocale is the only shown way to
     * store null.
     */
    public void setUserPreferredLocale(@Nonnull final Locale locale) {
        Preconditions.checkNotNull(locale, "locale");
        mUserPreferredLocale.updateValue(locale);
    }

    public void clearUserPreferredLocale() {
        mUserPreferredLocale.updateValue(null);
    }

    @Nonnull
    public Optional<Locale> getLastSeenUxLocale() {
        return Optional.fromNullable(mLastSeenUxLocale.getValue());
    }

    /**
     * An absent Optional is stored as null, matching the field's null default.
     */
    public void setLastSeenUxLocale(@Nonnull final Optional<Locale> uxLocale) {
        mLastSeenUxLocale.updateValue(uxLocale.orNull());
    }

    @Nonnull
    public Optional<Locale> getLastSeenPreferredLanguage() {
        return Optional.fromNullable(mLastSeenPreferredLanguage.getValue());
    }

    public void setLastSeenPreferredLanguage(@Nonnull final Optional<Locale> preferredLanguage) {
        mLastSeenPreferredLanguage.updateValue(preferredLanguage.orNull());
    }

    public Optional<Locale> getLastDisplayedLocale() {
        return Optional.fromNullable(mLastDisplayedLocale.getValue());
    }

    /**
     * Rejects null; the stored locale stays until another value is set, since no clear method
     * exists for it.
     */
    public void setLastDisplayedLocale(@Nonnull final Locale locale) {
        Preconditions.checkNotNull(locale, "locale");
        mLastDisplayedLocale.updateValue(locale);
    }

    public Optional<Localization.Type> getLastDisplayedLocalizationType() {
        return Optional.fromNullable(mLastDisplayedLocalizationType.getValue());
    }

    /**
     * Rejects null with a NullPointerException whose message names the field.
     */
    public void setLastDisplayedLocalizationType(@Nonnull final Localization.Type type) {
        Preconditions.checkNotNull(type, "lastDisplayedLocalizationType");
        mLastDisplayedLocalizationType.updateValue(type);
    }

    /*
     * Client Only
     */

    public String getStringSetId() {
        return mBorgStringSetId.getValue();
    }

    public boolean shouldUseGlobalEnglishFromLMS() {
        return mShouldUseGlobalEnglishFromLMS.getValue();
    }
    
    /**
     * String Resource Exposure
     */
    @Nonnull
    public ImmutableSet<Locale> getLocalesWithStrings() {
        // Union of the stored downloaded locales and the nine compile-time locales, copied into a
        // snapshot; for example, storing {ko_KR} yields ten locales, and storing a compile-time
        // locale adds nothing because the union removes duplicates.
        return ImmutableSet.copyOf(Sets.union(mNewLocalesWithStrings.getValue(), LocalizationConfig.COMPILE_TIME_SUPPORTED_LOCALES));
    }

    @Nonnull
    public ImmutableSet<Locale> getNewLocalesWithStrings() {
        return mNewLocalesWithStrings.getValue();
    }

    /**
     * Replaces the whole stored set rather than merging; callers must pass every new locale they
     * want kept.
     */
    public void updateNewLocalesWithStrings(@Nonnull ImmutableSet<Locale> localesWithStrings) {
        Preconditions.checkNotNull(localesWithStrings, "localesWithStrings");
        mNewLocalesWithStrings.updateValue(localesWithStrings);
    }

    public boolean shouldUseHardCodedStringOverrides() {
        return mShouldUseHardCodedStringOverrides.getValue();
    }

    /**
     * SUPPORTED LOCALES CONFIG EXPOSURE
     */

    @Nonnull
    public ImmutableSet<Locale> getDebugSupportedLocales() {
        // This gate checks internal beta, whereas getDebugLocalizationType checks any beta, so the
        // two debug features can be active under different builds.
        final ImmutableSet<Locale> pseudoLocaleList =
                Framework.isDebugConfigurationEnabled() || BetaConfig.getInstance().isInternalBeta()
                ? AMAZON_PSEUDO_LOCALIZATION_LOCALES
                : ImmutableSet.<Locale>of();
        // The stored debug locales and the pseudo-locales, when allowed, are merged; with neither
        // present the result is empty.
        return ImmutableSet.copyOf(Sets.union(mDebugSupportedLocaleSet.getValue(), pseudoLocaleList));
    }

    public void setDebugSupportedLocales(@Nonnull ImmutableSet<Locale> debugSupportedLocaleSet) {
        Preconditions.checkNotNull(debugSupportedLocaleSet, "debugSupportedLocaleSet");
        mDebugSupportedLocaleSet.updateValue(debugSupportedLocaleSet);
    }

    @Nonnull
    public ImmutableSet<Locale> getUnreleasedSupportedLocales() {
        return mUnreleasedSupportedLocaleSet.getValue();
    }

    /**
     * Replaces the whole stored set; an empty set turns off the unreleased contribution in
     * getSupportedLocales.
     */
    public void setUnreleasedSupportedLocales(@Nonnull ImmutableSet<Locale> unreleasedSupportedLocaleSet) {
        Preconditions.checkNotNull(unreleasedSupportedLocaleSet, "unreleasedSupportedLocaleSet");
        mUnreleasedSupportedLocaleSet.updateValue(unreleasedSupportedLocaleSet);
    }

    @Nonnull
    public ImmutableSet<Locale> getSupportedLocales() {
        final ImmutableSet<Locale> unreleasedSet = mUnreleasedSupportedLocaleSet.getValue();
        final ImmutableSet<Locale> debugSet = getDebugSupportedLocales();
        final ImmutableSet<Locale> publicSet = mSupportedLocaleSet.getValue();

        // Fast path returns the server set unchanged. In builds where pseudo-locales apply,
        // debugSet is never empty, so the union below is always taken.
        if (unreleasedSet.isEmpty() && debugSet.isEmpty()) {
            return publicSet;
        }

        // For example, public {en_US, es_ES} with unreleased {ja_JP} and no debug locales gives
        // {en_US, es_ES, ja_JP}; duplicates across the three sets appear once.
        return ImmutableSet.copyOf(Sets.union(Sets.union(debugSet, publicSet), unreleasedSet));
    }

    /**
     * Rejects null; overwrites the previously stored resolution set, which before any write is the
     * six-locale default.
     */
    public void setLastResolvedSupportedLocaleSet(@Nonnull ImmutableSet<Locale> lastResolvedSupportedLocaleSet) {
        Preconditions.checkNotNull(lastResolvedSupportedLocaleSet, "lastResolvedSupportedLocaleSet");
        mLastResolvedSupportedLocaleSet.updateValue(lastResolvedSupportedLocaleSet);
    }

    @Nonnull
    public ImmutableSet<Locale> getLastResolvedSupportedLocaleSet() {
        return mLastResolvedSupportedLocaleSet.getValue();
    }

    /**
     * VARIANT DIFFERENTIATION
     */

    public boolean shouldDisplayLocaleVariation(final Locale locale) {
        // Uses Locale equality, so language, country and variant must all match; for example,
        // pt_PT is not in the default set but pt_BR is.
        return mLocalesWithVariation.getValue().contains(locale);
    }

    public Optional<Locale> getLastReportedLanguageToLDS() {
        return Optional.fromNullable(mLastReportedLocaleToLDS.getValue());
    }

    /**
     * Writes the same field read by getLastReportedLanguageToLDS; rejects null, and no method
     * clears it.
     */
    public void setLastReportedLanguageSelectionToLDS(@Nonnull final Locale locale) {
        Preconditions.checkNotNull(locale, "locale");
        mLastReportedLocaleToLDS.updateValue(locale);
    }

    /**
     * LANGUAGE CHANGED DIALOG EXPOSURE
     */
    public Optional<Locale> getPreviousLocaleForLanguageChangedDialog() {
        // Absent until a locale is set or migrated, and again after
        // clearPreviousLocaleForLanguageChangedDialog.
        return Optional.fromNullable(mPreviousLocaleForLanguageChangedDialog.getValue());
    }

    public void clearPreviousLocaleForLanguageChangedDialog() {
        mPreviousLocaleForLanguageChangedDialog.updateValue(null);
    }

    public void setPreviousLocaleForLanguageChangedDialog(@Nonnull final Locale locale) {
        Preconditions.checkNotNull(locale, "locale");
        mPreviousLocaleForLanguageChangedDialog.updateValue(locale);
    }

    /**
     * Stored only locally and not copied by the migration, so it starts false after the migration.
     */
    public void setIsSuppressedLanguageChangedDialog(final boolean isSuppressedLanguageChangedDialog) {
        mIsSuppressedLanguageChangedDialog.updateValue(isSuppressedLanguageChangedDialog);
    }

    public boolean getIsSuppressedLanguageChangedDialog() {
        return mIsSuppressedLanguageChangedDialog.getValue();
    }

    /**
     * DEBUG
     */
    public boolean shouldAppendStringIds() {
        return mShouldAppendStringIds.getValue();
    }

    /**
     * Copied from the legacy config during migration, so a value set before the migration is kept.
     */
    public void setShouldAppendStringIds(final boolean shouldAppendStringIds) {
        mShouldAppendStringIds.updateValue(shouldAppendStringIds);
    }

    /**
     * Returns the parsed server map, or the default parse of
     * REFINED_CLOSE_MATCH_LOCALIZATION_MAPPING when the server sends none; keys and values are
     * locale strings such as "zh_SG" and "zh_TW".
     */
    public Map<String, String> getRefinedCloseMatchLocaleMap() {
        return mRefinedCloseMatchLocaleMap.getValue();
    }

    public ImmutableSet<Locale> getLocaleSuppressAutoSelectSet() {
        return mLocaleSuppressAutoSelectSet.getValue();
    }
}
