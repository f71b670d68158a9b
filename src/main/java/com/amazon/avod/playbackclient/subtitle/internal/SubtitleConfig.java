/*
 * Holds the subtitle and narrative settings as configuration values in one namespace:
 * server-controlled switches, layout strings and rendering numbers, plus user preferences stored
 * with the INTERNAL type. The constructor creates each value with a key and a default, and every
 * getter reads the current value on each call. User preferences travel as a SubtitlePreferences
 * object: getSubtitlePreferences builds one and corrects the stored text size through the
 * rationalizer, while setSubtitlePreferences writes each field back and then notifies the
 * registered listeners. A single shared instance is built lazily through the holder class, and the
 * file helpers derive where downloaded subtitle files are placed.
 */
package com.amazon.avod.playbackclient.subtitle.internal;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import com.amazon.avod.config.OnConfigChangeListener;
import com.amazon.avod.config.OnConfigChangeUpdater;
import com.amazon.avod.core.subtitle.SubtitleType;
import com.amazon.avod.experiments.MobileWeblab;
import com.amazon.avod.experiments.WeblabTreatment;
import com.amazon.avod.playbackclient.subtitle.SubtitlePresetSource;
import com.amazon.avod.util.Constants;
import com.amazon.avod.weblabs.ActiveWeblabs;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.io.File;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Wrapper for config values around closed captioning to easier deal with config changes during
 * playback.
 */
public class SubtitleConfig extends ConfigBase {
    /**
     * Passed to the ConfigBase constructor as the namespace for every key created in the
     * constructor below.
     */
    private static final String LOCAL_NAMESPACE = "com.amazon.avod.captions";

    /**
     * Directory name handed out by the deprecated getRelativePath.
     */
    static final String RELATIVE_PATH_ON_DISK = "closedcaptioning";

    /**
     * Default for the set of characters to rotate in vertical subtitles; the constructor joins it
     * with ',' and passes ',' as the separator, so no member may be an ASCII comma (none is), or
     * it would be split into empty pieces when read back.
     */
    private static final ImmutableSet<String> CHARACTERS_TO_ROTATE_IN_VERTICAL_SUBTITLES = ImmutableSet.of(
            "（", "〔", "［", "｛", "〈", "<", "《", "「", "『", "【", "｟", "〘", "〖", "«", "）", "〕",
            "］", "｝", "〉", ">", "》", "」", "』", "】", "｠", "〙", "〗", "»", "‐", "〜", "゠", "–",
            "—", "…", "‥", "。", "、", "ー", ")", "“", "：", ":", "(", "”", "\"", "―");
    /**
     * Default for the language codes that allow character rotation; joined into one
     * comma-separated default string in the constructor.
     */
    private static final ImmutableSet<String> CHARACTER_ROTATION_SUPPORTED_LANGUAGE_CODES = ImmutableSet.of("ja-jp");
    /**
     * These two are plain fields, not configuration values: setSubtitlePreferences overwrites them
     * and getSubtitlePreferences reports them, and a new instance starts from DEFAULT and true.
     */
    private SubtitlePresetSource mPresetSource = SubtitlePresetSource.DEFAULT;
    private boolean mSubtitleSettingsEnabled = true;

    /**
     * Returns the same object on every call; it is constructed on the first call, when the holder
     * class is first touched.
     */
    public static final SubtitleConfig getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Receives listener registrations and is told by onConfigChanged to notify them.
     */
    private final OnConfigChangeUpdater mDismissableDialogConfigChangeUpdater;
    /**
     * Normalizes the text-size percentage on both the read path and the write path of the
     * preferences.
     */
    private final SubtitleTextSizeRationalizer mTextSizeRationalizer;

    /**
     * Raw comma-separated list; getDefaultLanguageCodes lowercases and splits it into a set.
     */
    private final ConfigurationValue<String> mDefaultLanguageCodes;
    private final ConfigurationValue<Boolean> mSupportsMultipleLanguages;
    private final ConfigurationValue<Long> mSubtitleUpdatePollMillis;
    private final ConfigurationValue<String> mDefaultLanguageCode;
    private final ConfigurationValue<String> mDefaultSubtitleType;
    private final ConfigurationValue<Boolean> mIsDynamicPositioningEnabled;
    private final ConfigurationValue<Boolean> mShouldShowPreferredLanguageUnavailableToast;
    private final ConfigurationValue<Boolean> mAllowSelectingUiLanguageAsFallback;
    private final ConfigurationValue<Boolean> mUpdateSubtitlesOnConfigChangeDuringPlayback;
    private final ConfigurationValue<Boolean> mEnableRetriableSubtitleDownloads;
    private final ConfigurationValue<Boolean> mIsSubtitleLanguageFilteringEnabled;
    private final ConfigurationValue<Boolean> mIsNarrativeLanguageFilteringEnabled;

    private final ConfigurationValue<Boolean> mShouldUseTTMLV2Parser;
    private final ConfigurationValue<Boolean> mShouldParseRegionStyle;
    private final ConfigurationValue<Boolean> mIsTTMLV2FullySupported;
    private final ConfigurationValue<Boolean> mIsRotationOfCharactersEnabled;
    private final ConfigurationValue<Boolean> mShouldTrimNewLineOverflow;

    // Ruby text settings
    private final ConfigurationValue<Float> mRubyToBaseSizeScalingFactor;
    private final ConfigurationValue<Float> mSpacingScaleAroundVerticalSubtitlesRotatedCharacters;
    private final ConfigurationValue<Float> mDegreeOfRotationOfVerticalCharacters;
    private final ConfigurationValue<Set<String>> mCharacterRotationSupportedLanguageCodes;
    private final ConfigurationValue<Set<String>> mSetOfCharacterToRotateInVerticalSubtitle;
    private final ConfigurationValue<String> mHorizontalSubtitleExtent;
    private final ConfigurationValue<String> mVerticalSubtitleExtent;
    private final ConfigurationValue<String> mSubtitleTopOrigin;
    private final ConfigurationValue<String> mSubtitleLeftOrigin;
    private final ConfigurationValue<String> mSubtitleRightOrigin;
    private final ConfigurationValue<Boolean> mIsHorizontalSubtitleFontShearEnabled;
    private final ConfigurationValue<Boolean> mIsVerticalSubtitleFontShearEnabled;
    private final ConfigurationValue<Boolean> mIsTextCombineEnabled;
    private final ConfigurationValue<Boolean> mIsTextEmphasisEnabled;
    private final ConfigurationValue<Boolean> mAreAnnotationsEnabled;
    private final ConfigurationValue<Boolean> mIsTextAlignEnabled;
    private final ConfigurationValue<Boolean> mAreVerticalSubtitlesEnabled;


    // Subtitle User Preferences
    private final ConfigurationValue<Boolean> mIsSubtitlesEnabledDuringPlayback;
    private final ConfigurationValue<String> mPreferredLanguageCode;
    private final ConfigurationValue<String> mPreferredSubtitleType;
    /**
     * Percentage, default 100; both setSubtitlePreferences and getSubtitlePreferences keep the
     * stored value in rationalized form.
     */
    private final ConfigurationValue<Integer> mPreferredTextSize;
    private final ConfigurationValue<Integer> mPreferredPresetNumber;

    /**
     * Set to true by setPreferredLanguageUnavailableToastShown; nothing in this class sets it back
     * to false.
     */
    private final ConfigurationValue<Boolean> mHasShownPreferredLanguageUnavailableToast;

    /**
     * Package-private constructor; use getInstance() for the shared instance
     */

    SubtitleConfig(@Nonnull final OnConfigChangeUpdater onConfigChangeUpdater,
                   @Nonnull final SubtitleTextSizeRationalizer rationalizer) {
        super(LOCAL_NAMESPACE);
        // A null updater or rationalizer fails here with a NullPointerException naming the
        // argument, before any configuration value is created.
        mDismissableDialogConfigChangeUpdater = Preconditions.checkNotNull(onConfigChangeUpdater, "onConfigChangeUpdater");
        mTextSizeRationalizer = Preconditions.checkNotNull(rationalizer, "rationalizer");

        // Default yields four codes once split on commas; the set collapses any duplicates after
        // lowercasing, so "EN-US,en-us" becomes one entry.
        mDefaultLanguageCodes = newStringConfigValue("closedcaptioning_defaultCodes", "en-us,eng-us,en_us,eng_us", ConfigType.SERVER);
        mSupportsMultipleLanguages = newBooleanConfigValue("captions_supports_multiple_languages", true, ConfigType.SERVER);
        // Polling interval in milliseconds, 500 unless the server overrides it.
        mSubtitleUpdatePollMillis = newLongConfigValue("SubtitleUpdatePollMillis", 500L, ConfigType.SERVER);
        mDefaultLanguageCode = newStringConfigValue("closedcaption_preferred_default_language_code", "en-US", ConfigType.SERVER);
        // Stored as a SubtitleType constant name, the form the preferred type defaults to below.
        mDefaultSubtitleType = newStringConfigValue("preferred_default_type", SubtitleType.AUDIO.name(), ConfigType.SERVER);
        mIsDynamicPositioningEnabled = newBooleanConfigValue("isDynamicSubtitlePositioningEnabled", true, ConfigType.SERVER);
        mShouldShowPreferredLanguageUnavailableToast = newBooleanConfigValue("show_subtitle_preference_unavailable_toast", true, ConfigType.SERVER);
        mAllowSelectingUiLanguageAsFallback = newBooleanConfigValue("captions_allow_selecting_ui_language_fallback", true, ConfigType.SERVER);
        mUpdateSubtitlesOnConfigChangeDuringPlayback = newBooleanConfigValue("update_subtitles_on_config_change_during_playback", true, ConfigType.SERVER);
        mEnableRetriableSubtitleDownloads = newBooleanConfigValue("captions_enableRetriableDownloads", true, ConfigType.SERVER);
        mIsSubtitleLanguageFilteringEnabled = newBooleanConfigValue("subtitle_enableFilteringByTrackGroupId", false, ConfigType.SERVER);
        mIsNarrativeLanguageFilteringEnabled = newBooleanConfigValue("narrative_enableFilteringByTrackGroupId", true, ConfigType.SERVER);

        mShouldUseTTMLV2Parser = newBooleanConfigValue("subtitle_shouldUseTTMLV2Parser", true, ConfigType.SERVER);
        mShouldParseRegionStyle = newBooleanConfigValue("subtitle_shouldParseRegionStyle", true, ConfigType.SERVER);
        mIsTTMLV2FullySupported = newBooleanConfigValue("subtitle_isTTMLV2FullySupported", true, ConfigType.SERVER);
        mIsRotationOfCharactersEnabled = newBooleanConfigValue("subtitle_isRotationOfCharactersEnabled", true, ConfigType.SERVER);
        mShouldTrimNewLineOverflow = newBooleanConfigValue("subtitle_shouldTrimNewLineOverflow", true, ConfigType.SERVER);
        mRubyToBaseSizeScalingFactor = newFloatConfigValue("subtitle_rubyToBaseScalingFactor", 0.7f, ConfigType.SERVER);
        mSpacingScaleAroundVerticalSubtitlesRotatedCharacters =
                newFloatConfigValue("subtitle_spacingScaleAroundVerticalSubtitlesRotatedCharacters", 0.4f, ConfigType.SERVER);
        mDegreeOfRotationOfVerticalCharacters = newFloatConfigValue("subtitle_degreeOfRotationOfVerticalCharacters", 90f, ConfigType.SERVER);
        // Set-valued config: the default is a single comma-joined string, with ',' given as the
        // separator for splitting it back into a set.
        mCharacterRotationSupportedLanguageCodes = newStringSetConfigValue("subtitle_characterRotationSupportedLanguageCodes",
                Joiner.on(",").join(CHARACTER_ROTATION_SUPPORTED_LANGUAGE_CODES), ",", ConfigType.SERVER);
        mSetOfCharacterToRotateInVerticalSubtitle = newStringSetConfigValue("subtitle_setOfCharacterToRotateInVerticalSubtitle",
                Joiner.on(",").join(CHARACTERS_TO_ROTATE_IN_VERTICAL_SUBTITLES), ",", ConfigType.SERVER);
        // Layout values are raw strings of two space-separated percentages; this class returns
        // them unparsed.
        mHorizontalSubtitleExtent = newStringConfigValue("subtitle_horizontalSubtitleExtent", "80% 15%", ConfigType.SERVER);
        mVerticalSubtitleExtent = newStringConfigValue("subtitle_verticalSubtitleExtent", "15% 80%", ConfigType.SERVER);
        mSubtitleTopOrigin = newStringConfigValue("subtitle_subtitleTopOrigin", "10% 10%", ConfigType.SERVER);
        mSubtitleLeftOrigin = newStringConfigValue("subtitle_subtitleLeftOrigin", "5% 10%", ConfigType.SERVER);
        mSubtitleRightOrigin = newStringConfigValue("subtitle_subtitleRightOrigin", "80% 10%", ConfigType.SERVER);

        mIsHorizontalSubtitleFontShearEnabled = newBooleanConfigValue("subtitle_horizontalSubtitleFontShearEnabled", true, ConfigType.SERVER);
        mIsVerticalSubtitleFontShearEnabled = newBooleanConfigValue("subtitle_verticalSubtitleFontShearEnabled", false, ConfigType.SERVER);
        mIsTextCombineEnabled = newBooleanConfigValue("subtitle_textCombineEnabled", true, ConfigType.SERVER);
        mIsTextEmphasisEnabled = newBooleanConfigValue("subtitle_textEmphasisEnabled", true, ConfigType.SERVER);
        mAreAnnotationsEnabled = newBooleanConfigValue("subtitle_annotationsEnabled", true, ConfigType.SERVER);
        mIsTextAlignEnabled = newBooleanConfigValue("subtitle_textAlignEnabled", true, ConfigType.SERVER);
        mAreVerticalSubtitlesEnabled = newBooleanConfigValue("subtitle_verticalSubtitlesEnabled", true, ConfigType.SERVER);

        // From here on the values are INTERNAL user preferences rather than SERVER settings.
        mIsSubtitlesEnabledDuringPlayback = newBooleanConfigValue("show_cc_during_playback", false, ConfigType.INTERNAL);
        // Its default is the server default read at this moment, so this line must stay after the
        // default language code is created; later changes to the server default do not alter the
        // default captured here.
        mPreferredLanguageCode = newStringConfigValue("preferred_caption_language_code", mDefaultLanguageCode.getValue(), ConfigType.INTERNAL);
        // Same dependency on the server default type; the default is a constant name, which
        // SubtitleType.valueOf in getSubtitlePreferences can read back.
        mPreferredSubtitleType = newStringConfigValue("preferred_caption_type", mDefaultSubtitleType.getValue(), ConfigType.INTERNAL);
        mPreferredTextSize = newIntConfigValue("preferred_caption_text_size", 100, ConfigType.INTERNAL);
        mPreferredPresetNumber = newIntConfigValue("preferred_caption_preset_number", 0, ConfigType.INTERNAL);
        mHasShownPreferredLanguageUnavailableToast = newBooleanConfigValue("has_shown_subtitle_preference_unavailable_toast", false, ConfigType.INTERNAL);
    }

    SubtitleConfig() {
        // Builds fresh collaborators; this is the constructor the singleton holder uses, while the
        // two-argument form lets code in this package supply its own.
        this(new OnConfigChangeUpdater(), new SubtitleTextSizeRationalizer());
    }

    /**
     * Add a listener for subtitle config changes
     * @param listener to add
     */
    public void registerOnConfigChangeListener(@Nullable final OnConfigChangeListener listener) {
        // Registration is delegated entirely; listeners are called when setSubtitlePreferences
        // finishes.
        mDismissableDialogConfigChangeUpdater.registerOnConfigChangeListener(listener);
    }

    /**
     * Stop listening for config changes
     * @param listener to remove
     */
    public void deregisterOnConfigChangeListener(@Nullable final OnConfigChangeListener listener) {
        mDismissableDialogConfigChangeUpdater.deregisterOnConfigChangeListener(listener);
    }

    /**
     * Checks if the subtitle language list should be filtered by track group id
     * @return True if filtering should be applied
     */
    public boolean isSubtitleLanguageFilteringEnabled() {
        return mIsSubtitleLanguageFilteringEnabled.getValue();
    }

    /**
     * Checks if the narrative language list should be filtered by track group id
     * @return True if filtering should be applied
     */
    public boolean isNarrativeLanguageFilteringEnabled() {
        return mIsNarrativeLanguageFilteringEnabled.getValue();
    }

    /**
     * @return File for the given subtitle/narrative language and url type inside the subtitle directory
     */
    public File getSubtitleFileForTitle(@Nonnull final File subtitleDirectory, @Nonnull final SubtitleLanguage language, @Nonnull final Constants.URLType urlType) {
        // All three arguments are checked up front, so a null fails with a NullPointerException
        // before any file name is built.
        Preconditions.checkNotNull(subtitleDirectory, "subtitleDirectory");
        Preconditions.checkNotNull(language, "language");
        Preconditions.checkNotNull(urlType, "urlType");
        // The name encodes forced flag, language code, subtitle type and URL type, so each
        // combination gets its own file in the directory.
        final String fileName = getSubtitleFileName(language, urlType);
        return new File(subtitleDirectory, fileName);
    }

    public File getLegacySubtitleFile(@Nonnull final File subtitleDirectory, @Nonnull final SubtitleLanguage language, @Nonnull final Constants.URLType urlType) {
        Preconditions.checkNotNull(subtitleDirectory, "subtitleDirectory");
        Preconditions.checkNotNull(language, "language");
        Preconditions.checkNotNull(urlType, "urlType");
        // The legacy name omits the forced flag and the subtitle type, so two languages with the
        // same code and URL type map to the same file, e.g. caption_en-US_ followed by the URL
        // type name and .xml.
        final String fileName = String.format("caption_%s_%s.xml", language.getLanguageCode(), urlType.name());
        return new File(subtitleDirectory, fileName);
    }

    /**
     * @return The names of the "default" languages to use for subtitles/narrative by default
     */
    public Set<String> getDefaultLanguageCodes() {
        // Lowercase the configured list before splitting it
        return Sets.newHashSet(mDefaultLanguageCodes.getValue().toLowerCase().split(","));
    }

    /**
     * Whether to allow selection of multiple languages.
     * @return true if multiple languages can be downloaded for a single request
     */
    public boolean supportsMultipleLanguages() {
        return mSupportsMultipleLanguages.getValue();
    }

    public float getDegreeOfRotation() {
        return mDegreeOfRotationOfVerticalCharacters.getValue();
    }

    public Set<String> getCharacterRotationSupportedLanguageCodes() {
        return mCharacterRotationSupportedLanguageCodes.getValue();
    }

    public String getHorizontalSubtitleExtent() {
        return mHorizontalSubtitleExtent.getValue();
    }

    public String getVerticalSubtitleExtent() {
        return mVerticalSubtitleExtent.getValue();
    }

    public String getSubtitleTopOrigin() {
        return mSubtitleTopOrigin.getValue();
    }

    public String getSubtitleLeftOrigin() {
        return mSubtitleLeftOrigin.getValue();
    }

    public String getSubtitleRightOrigin() {
        return mSubtitleRightOrigin.getValue();
    }

    public boolean isHorizontalSubtitleFontShearEnabled() {
        return mIsHorizontalSubtitleFontShearEnabled.getValue();
    }

    public boolean isVerticalSubtitleFontShearEnabled() {
        return mIsVerticalSubtitleFontShearEnabled.getValue();
    }

    public boolean isTextCombineEnabled() {
        return mIsTextCombineEnabled.getValue();
    }

    public boolean areAnnotationsEnabled() {
        return mAreAnnotationsEnabled.getValue();
    }

    public boolean isTextEmphasisEnabled() {
        return mIsTextEmphasisEnabled.getValue();
    }

    public boolean isTextAlignEnabled() {
        return mIsTextAlignEnabled.getValue();
    }

    public boolean areVerticalSubtitlesEnabled() {
        return mAreVerticalSubtitlesEnabled.getValue();
    }

    public Set<String> getCharactersToRotateInVerticalSubtitles() {
        return mSetOfCharacterToRotateInVerticalSubtitle.getValue();
    }

    /**
     * @return the polling interval to be used to update text in the subtitle view.
     */
    public long getSubtitleUpdatePollMillis() {
        // Read on every call, so a server change applies to the next poll interval requested.
        return mSubtitleUpdatePollMillis.getValue();
    }

    /**
     * @return Get the currently-set Subtitle Preferences
     */
    @Nonnull
    public SubtitlePreferences getSubtitlePreferences() {
        // Each stored preference is read fresh; nothing is cached between calls.
        final boolean isSubTitlesEnabled = mIsSubtitlesEnabledDuringPlayback.getValue();
        final String languageCode = mPreferredLanguageCode.getValue();
        final String type = mPreferredSubtitleType.getValue();
        final int preset = mPreferredPresetNumber.getValue();

        // Rationalize the size and update the config if necessary
        final int fontScale = mPreferredTextSize.getValue();
        // The stored percentage may be out of line with what the rationalizer accepts; when the
        // rationalized value differs, it is written back so later reads and the returned object
        // agree.
        final int rationalizedFontScaleInPercent = mTextSizeRationalizer.rationalize(fontScale);
        if (fontScale != rationalizedFontScaleInPercent) {
            mPreferredTextSize.updateValue(rationalizedFontScaleInPercent);
        }

        final SubtitlePreferences subtitlePreferences = new SubtitlePreferences();
        subtitlePreferences.setSubtitlesEnabled(isSubTitlesEnabled);
        subtitlePreferences.setLanguageCode(languageCode);
        // valueOf accepts only the exact name of a SubtitleType constant, which is the form
        // setSubtitlePreferences and the default both store; any other stored string throws
        // IllegalArgumentException.
        subtitlePreferences.setSubtitleType(SubtitleType.valueOf(type));
        subtitlePreferences.setFontScaleInPercent(rationalizedFontScaleInPercent);
        subtitlePreferences.setPresetNumber(preset);
        // Preset source and settings flag come from the in-memory fields, not from stored
        // configuration.
        subtitlePreferences.setPresetSource(mPresetSource);
        subtitlePreferences.setSubtitlesSettingsEnabled(mSubtitleSettingsEnabled);
        return subtitlePreferences;
    }

    /**
     * Set the Subtitle Preferences
     */
    public void setSubtitlePreferences(@Nonnull final SubtitlePreferences preferences) {
        // Every field is written before onConfigChanged runs, so listeners that read preferences
        // back see the complete new set.
        mIsSubtitlesEnabledDuringPlayback.updateValue(preferences.areSubtitlesEnabled());
        mPreferredLanguageCode.updateValue(preferences.getLanguageCode());
        final SubtitleType subtitleType = preferences.getSubtitleType();
        // The type is stored by constant name, the form getSubtitlePreferences converts back with
        // valueOf.
        final String subtitleTypeString = subtitleType != null ? subtitleType.name() : null;
        mPreferredSubtitleType.updateValue(subtitleTypeString);
        // Size is rationalized before storing, so the read path normally finds nothing to correct.
        mPreferredTextSize.updateValue(mTextSizeRationalizer.rationalize(preferences.getFontScaleInPercent()));
        mPreferredPresetNumber.updateValue(preferences.getPresetNumber());
        // These two fields live only in memory on this instance.
        mPresetSource = preferences.getPresetSource();
        mSubtitleSettingsEnabled = preferences.areSubtitlesSettingsEnabled();
        // Listeners are notified once, after all writes; the toast flag setter does not notify.
        onConfigChanged();
    }

    /**
     * If subtitle positions need to be dynamically adjusted based on subtitle dialects
     */
    public boolean isDynamicPositioningEnabled() {
        return mIsDynamicPositioningEnabled.getValue();
    }

    /**
     * If the toast warning the user about their preferred language being unavailable can be
     * shown.
     */
    public boolean canShowPreferredLanguageUnavailableToast() {
        // True whenever the server flag is on; with it off, true only until the toast has been
        // marked shown. Example: server false, not yet shown gives true; server false, shown gives
        // false; server true gives true either way.
        return mShouldShowPreferredLanguageUnavailableToast.getValue() || !mHasShownPreferredLanguageUnavailableToast.getValue();
    }

    /**
     * Returns whether the application can update subtitles when config changes during playback.
     */
    public boolean canUpdateSubtitlesOnConfigChangeDuringPlayback() {
        return mUpdateSubtitlesOnConfigChangeDuringPlayback.getValue();
    }

    /**
     * Set that the toast warning the user about their preferred language being unavailable
     * has been shown.
     */
    public void setPreferredLanguageUnavailableToastShown() {
        // Writes only the stored flag; no listener is notified.
        mHasShownPreferredLanguageUnavailableToast.updateValue(true);
    }

    /**
     * @return True if the UI language may be selected as a fallback when the user's language is unavailable
     */
    public boolean allowSelectingUiLanguageAsFallback() {
        return mAllowSelectingUiLanguageAsFallback.getValue();
    }

    private void onConfigChanged() {
        // Only setSubtitlePreferences calls this, so listeners hear about preference changes and
        // not about server-side value changes.
        mDismissableDialogConfigChangeUpdater.onConfigChanged();
    }

    /**
     * If subtitle downloads may be retried
     */
    public boolean isRetriableSubtitleDownloadsEnabled() {
        return mEnableRetriableSubtitleDownloads.getValue();
    }

    /**
     * If we should use the TTMLV2 parser or not
     */
    public boolean shouldUseTTMLV2Parser() {
        return mShouldUseTTMLV2Parser.getValue();
    }

    /**
     * If we should parse the Region style from TTML
     */
    public boolean shouldParseRegionStyle() {
        return mShouldParseRegionStyle.getValue();
    }

    /**
     * If the player supports showing all the styles in TTMLV2 or not
     */
    public boolean isTTMLV2FullySupported() {
        // Looks up the client weblab by this key; a missing entry yields null.
        final MobileWeblab mobileWeblab = ActiveWeblabs.getClientSdkWeblabs().get("AIVPLAYERS_250245");
        // The treatment counts only when the weblab exists and its current treatment is T1.
        boolean treatment = mobileWeblab != null && mobileWeblab.getCurrentTreatment().equals(WeblabTreatment.T1);
        // Either source enables full support: server value false with treatment T1 still returns
        // true.
        return mIsTTMLV2FullySupported.getValue() || treatment;
    }

    /**
     * If we should show certain characters in vertical subtitles in R-90 rotation
     */
    public boolean isRotationOfCharactersEnabled() {
        return mIsRotationOfCharactersEnabled.getValue();
    }

    /**
     * If we should trim newlines in the Layout overflow
     */
    public boolean shouldTrimNewLineOverflow() {
        return mShouldTrimNewLineOverflow.getValue();
    }

    /**
     * Get ruby font size scaling factor.
     */
    public float getRubyToBaseScalingFactor() {
        return mRubyToBaseSizeScalingFactor.getValue();
    }

    public float getSpacingScaleAroundVerticalSubtitlesRotatedCharacters() {
        return mSpacingScaleAroundVerticalSubtitlesRotatedCharacters.getValue();
    }

    private String getSubtitleFileName(SubtitleLanguage language, Constants.URLType urlType) {
        // Forced languages are stored under the "narrative" prefix, all others under "subtitle".
        String subtitleType = language.isForced() ? "narrative" : "subtitle";
        // Example: a non-forced language with code en-US and type AUDIO gives
        // subtitle_en-US_AUDIO_ followed by the URL type name and .xml.
        return String.format("%s_%s_%s_%s.xml", subtitleType, language.getLanguageCode(), language.getSubtitleType().name(), urlType.name());
    }


    /**
     * Returns the fixed directory name only; it does not build a full path.
     */
    @Deprecated
    public String getRelativePath() {
        return RELATIVE_PATH_ON_DISK;
    }

    /**
     * Class that defers initialization until getInstance() is called
     */
    private static final class SingletonHolder {

        /**
         * The JVM initializes this holder once, on its first access from getInstance, so the
         * no-argument constructor runs then rather than when SubtitleConfig is loaded.
         */
        private static final SubtitleConfig INSTANCE = new SubtitleConfig();
    }
}
