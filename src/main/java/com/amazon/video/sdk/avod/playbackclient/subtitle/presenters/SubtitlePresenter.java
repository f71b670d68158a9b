/*
 * Keeps subtitle state for playback and drives a SubtitleRenderer and a SubtitleTextController
 * from it. After construction, initialize must be called with the two default preset sets, the
 * renderer and the event reporter. Callers then supply the supported languages
 * (setAvailableLanguages), user preferences (updateUserPreferences) and downloaded subtitle data
 * (addDataSource); those three entry points do nothing before initialize. Language selection runs
 * only once both the supported set and the preferences are known: it picks a best match from the
 * available set and starts or stops the renderer. Languages whose data never arrives are removed
 * from that set, and once every supported language has failed, rendering stops and a toast is
 * shown.
 */
package com.amazon.video.sdk.avod.playbackclient.subtitle.presenters;

import android.content.Context;
import android.widget.Toast;

import com.amazon.avod.media.download.plugin.reporting.SubtitleChangeCause;
import com.amazon.avod.media.framework.MediaSystemSharedDependencies;
import com.amazon.avod.playbackclient.subtitle.SubtitleLanguagePicker;
import com.amazon.avod.playbackclient.subtitle.SubtitlePresetSource;
import com.amazon.avod.playbackclient.subtitle.internal.SubtitleCollection;
import com.amazon.avod.playbackclient.subtitle.internal.SubtitleConfig;
import com.amazon.avod.playbackclient.subtitle.internal.SubtitleLanguage;
import com.amazon.avod.playbackclient.subtitle.internal.SubtitlePreferences;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.IETFUtils;
import com.amazon.video.player.R;
import com.amazon.video.sdk.avod.playbackclient.subtitle.SubtitleEventReporter;
import com.amazon.video.sdk.avod.playbackclient.subtitle.views.SubtitleTextController;
import com.amazon.video.sdk.avod.playbackclient.subtitle.views.util.SubtitleRenderPreset;
import com.amazon.video.sdk.avod.playbackclient.subtitle.views.util.SubtitleRenderPresets;
import com.amazon.video.sdk.stream.TimedTextConfig;
import com.amazon.video.sdk.stream.TimedTextConfigData;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Handles subtitle state management: available languages, user preferences and render presets.
 */
public class SubtitlePresenter {

    /**
     * Languages whose subtitle data came back null or empty; entries are only added, never
     * removed, so a repeated failure for the same language does not raise the count.
     */
    private final Set<SubtitleLanguage> mDisabledLanguages;
    private final SubtitleTextController mSubtitleTextController;
    /**
     * Holds at most one preset set per SubtitlePresetSource; storing a newer set for a source
     * replaces the older one.
     */
    private final Map<SubtitlePresetSource, SubtitleRenderPresets> mAvailableRenderPresets =
            Maps.newHashMap();

    /**
     * Languages that can still be picked, in the iteration order of the supported set;
     * disableSubtitles falls back to the first entry, so this order decides the fallback language.
     */
    private LinkedHashSet<SubtitleLanguage> mAvailableSubtitleLanguages;
    private final String mUiLanguageCode;
    private Context mContext;
    private Toast mAllFailureToast;
    private SubtitleEventReporter mSubtitleEventReporter;
    private SubtitleRenderer mSubtitleRenderer;
    private SubtitlePreferences mSubtitlePreferences;
    /**
     * Null until the two-argument setAvailableLanguages runs and again after clear; both selection
     * and the all-failed check are skipped while it is null.
     */
    private ImmutableSet<SubtitleLanguage> mSupportedSubtitleLanguages;
    private boolean mIsInitialized = false;
    private final SubtitleConfig mSubtitleConfig;
    private TimedTextConfig mTimedTextConfig;

    /**
     * Only this constructor null-checks its arguments; the public constructor fills them in from
     * the application locale and the shared config.
     */
    SubtitlePresenter(@Nonnull final Context context, @Nonnull final SubtitleTextController subtitleTextController,
            @Nonnull final String uiLanguageCode, @Nonnull final SubtitleConfig subtitleConfig,
            @Nonnull final TimedTextConfig timedTextConfig) {
        mContext = Preconditions.checkNotNull(context, "context");
        mSubtitleTextController = Preconditions.checkNotNull(subtitleTextController, "subtitleTextController");
        mDisabledLanguages = Sets.newHashSet();
        mUiLanguageCode = Preconditions.checkNotNull(uiLanguageCode, "uiLanguageCode");
        mSubtitleConfig = Preconditions.checkNotNull(subtitleConfig, "subtitleConfig");
        mTimedTextConfig = Preconditions.checkNotNull(timedTextConfig, "timedTextConfig");
    }

    /**
     * The UI language comes from the current application locale converted to an IETF tag, and it
     * later guides SubtitleLanguagePicker's best-match choice.
     */
    public SubtitlePresenter(@Nonnull final Context context, @Nonnull final SubtitleTextController subtitleTextController) {
        this(context, subtitleTextController,
                IETFUtils.toIETFLanguageTag(MediaSystemSharedDependencies
                        .getInstance()
                        .getLocalization()
                        .getCurrentApplicationLocale()),
                SubtitleConfig.getInstance(),
                new TimedTextConfigData());
    }

    /**
     * Each preset set is checked against its expected source before any state is stored, so a
     * mismatched argument throws and leaves the presenter uninitialized.
     */
    public void initialize(@Nonnull final SubtitleRenderPresets defaultAivRenderPresets,
            @Nonnull final SubtitleRenderPresets defaultDeviceRenderPresets,
            @Nonnull final SubtitleRenderer subtitleRenderer,
            @Nonnull final SubtitleEventReporter subtitleEventReporter)  {
        mSubtitleRenderer = Preconditions.checkNotNull(subtitleRenderer, "subtitleRenderer");
        mSubtitleEventReporter = subtitleEventReporter;

        checkArgumentRenderPresets(Preconditions.checkNotNull(defaultAivRenderPresets, "defaultAivRenderPresets"),
                SubtitlePresetSource.AIV_SERVICE);

        checkArgumentRenderPresets(Preconditions.checkNotNull(defaultDeviceRenderPresets, "defaultDeviceRenderPresets"),
                SubtitlePresetSource.DEVICE);

        // Both defaults are stored keyed by source, which gives applyRenderPreset an entry for
        // AIV_SERVICE and for DEVICE.
        setAvailableRenderPresetsReferences(defaultAivRenderPresets);
        setAvailableRenderPresetsReferences(defaultDeviceRenderPresets);

        // Set last so that a failed argument check leaves the isInitialized guards still rejecting
        // calls.
        mIsInitialized = true;
    }

    /**
     * Throws NullPointerException for null defaults and IllegalArgumentException when
     * getPresetSource differs, for example DEVICE presets passed where AIV_SERVICE is expected.
     */
    private static void checkArgumentRenderPresets(@Nonnull final SubtitleRenderPresets defaults,
            @Nonnull final SubtitlePresetSource expectedSource) {
        Preconditions.checkNotNull(defaults, "Supplied defaults for [%s] were null", expectedSource);
        Preconditions.checkArgument(defaults.getPresetSource() == expectedSource,
                "Supplied defaults for [%s] came from the wrong source [%s]",
                expectedSource,
                defaults.getPresetSource());
    }

    /**
     * Called once a language's subtitles are downloaded; a non-empty collection goes to the
     * renderer, while a null or empty one marks the language as failed.
     */
    public void addDataSource(@Nonnull final SubtitleLanguage subtitleLanguage,
                              @Nullable final SubtitleCollection subtitles,
                              @Nonnull final Optional<Long> startTime,
                              @Nonnull final Optional<Long> endTime) {

        if (!isInitialized()) {
            return;
        }

        Preconditions.checkNotNull(subtitleLanguage, "subtitleLanguage");
        Preconditions.checkNotNull(startTime, "startTime");
        Preconditions.checkNotNull(endTime, "endTime");

        // Validate the subtitle that had been downloaded
        if (subtitles != null && !subtitles.isEmpty()) {
            // The renderer is null after clear, so data that arrives after teardown is dropped.
            if (mSubtitleRenderer != null) {
                this.mSubtitleRenderer.addLanguage(subtitleLanguage, subtitles, startTime, endTime);
            }
            return;
        }

        // Reached only for null or empty subtitle collections.
        DLog.warnf("Unable to render subtitle language %s, disabling", subtitleLanguage.toString());

        // No data was returned for this language, so disable it
        disableSubtitleLanguage(subtitleLanguage);
    }

    /**
     * Releases the renderer and the context and resets the text controller; it always returns
     * true, and mIsInitialized is left as it is.
     */
    public boolean clear() {
        // Tear things down
        this.mSupportedSubtitleLanguages = null;
        if (mSubtitleRenderer != null) {
            mSubtitleRenderer.clear();
        }
        mSubtitleTextController.reset();
        this.mSubtitleRenderer = null;
        // With mSupportedSubtitleLanguages nulled above, disableSubtitleLanguage returns early, so
        // the toast path that reads mContext is not reached after clear.
        this.mContext = null;
        return true;
    }

    private void disableSubtitleLanguage(@Nonnull final SubtitleLanguage languageToDisable) {
        mDisabledLanguages.add(languageToDisable);

        // This compares counts only, so it assumes every disabled language is one of the supported
        // ones. mSupportedSubtitleLanguages is null before setAvailableLanguages and after clear,
        // so in that case the language is only recorded as disabled.
        if (mSupportedSubtitleLanguages == null) {
            return;
        }
        // With supported {en, fr}, disabling en gives sizes 1 and 2 and takes the else branch;
        // disabling fr afterwards gives 2 == 2, so rendering stops and the toast appears.
        if (mDisabledLanguages.size() == mSupportedSubtitleLanguages.size()) {
            // None of our subtitles are able to render, so don't render any and notify
            DLog.warnf("None of the supported subtitle languages are available: %s", mDisabledLanguages);
            this.mSubtitleRenderer.stopRenderingSubtitles();
            showNoSubtitlesAvailableToast();
        } else {
            // disableSubtitlesIfUnavailable rejects null preferences, so before updateUserPreferences
            // has run the language is only taken out of the available list.
            if (this.mSubtitlePreferences != null) {
                disableSubtitlesIfUnavailable(this.mSubtitlePreferences, languageToDisable);
            } else {
                mAvailableSubtitleLanguages.remove(languageToDisable);
            }
        }
    }

    /**
     * Asks the renderer to draw its current subtitle; it does nothing after clear.
     */
    public void updateSubtitles() {
        if (mSubtitleRenderer != null) {
            mSubtitleRenderer.render();
        }
    }

    /**
     * Consumers of the subtitle library can change the available subtitle presets at runtime.  If
     * they do, we will need to have a reference to it.
     */
    public void setAvailableRenderPresets(@Nonnull final SubtitleRenderPresets availableRenderPresets) {
        // Replaces the stored set for that source, then reapplies the chosen preset straight away
        // if preferences are already known.
        setAvailableRenderPresetsReferences(availableRenderPresets);

        if (this.mSubtitlePreferences != null) {
            applyRenderPreset(this.mSubtitlePreferences);
        }
    }

    /**
     * Stored so that later applyRenderPreset calls reapply this config after each render preset,
     * and applied to the view at once.
     */
    public void setAvailableTimedTexPreferences(@Nonnull final TimedTextConfig timedTextConfig) {
        mTimedTextConfig = Preconditions.checkNotNull(timedTextConfig, "timedTextConfig");
        mSubtitleTextController.applyPresetsToView(timedTextConfig);
    }

    private void setAvailableRenderPresetsReferences(@Nonnull final SubtitleRenderPresets availableRenderPresets) {
        Preconditions.checkNotNull(availableRenderPresets);
        DLog.logf("Storing %s", availableRenderPresets);
        this.mAvailableRenderPresets.put(availableRenderPresets.getPresetSource(), availableRenderPresets);
    }

    /**
     * Resets the available list to the full supported set, so any languages removed earlier become
     * pickable again; mDisabledLanguages keeps its entries.
     */
    public void setAvailableLanguages(@Nonnull final ImmutableSet<SubtitleLanguage> supportedSubtitleLanguages,
            @Nonnull final ImmutableSet<SubtitleLanguage> allSubtitleLanguages) {

        if (!isInitialized()) {
            return;
        }

        // Must be stored before updateSubtitleAvailability below, which skips selection while this
        // field is null.
        this.mSupportedSubtitleLanguages = Preconditions.checkNotNull(supportedSubtitleLanguages, "subtitleLanguages");

        // Update the set of languages this presenter can pick from
        setAvailableLanguages(supportedSubtitleLanguages);

        // None of our subtitles are able to render if there is no subtitle to render.
        if (supportedSubtitleLanguages.isEmpty()) {
            this.mSubtitleRenderer.stopRenderingSubtitles();
        }

        // At this point we may be changing which subtitle should be shown to reflect the
        // newly available languages.
        updateSubtitleAvailability(Optional.<SubtitleChangeCause>absent(), false);
    }

    /**
     * Applies the language code and render preset to the text controller first, then reruns
     * language selection with the given cause.
     */
    public void updateUserPreferences(@Nonnull final SubtitlePreferences subtitlePreferences,
                                      @Nonnull final Optional<SubtitleChangeCause> cause) {
        if (!isInitialized()) {
            return;
        }

        // Worked out before the stored preferences are replaced: false on the first call, and true
        // when, say, "en-US" changes to "fr-FR"; Objects.equal also treats two null codes as
        // equal.
        final boolean languageChanged = mSubtitlePreferences != null
                && !Objects.equal(mSubtitlePreferences.getLanguageCode(), subtitlePreferences.getLanguageCode());

        Preconditions.checkNotNull(cause, "cause");
        this.mSubtitlePreferences = Preconditions.checkNotNull(subtitlePreferences, "preferences");

        DLog.logf("Subtitle preferences have changed to %s", subtitlePreferences);

        final String ietfLanguage = subtitlePreferences.getLanguageCode();

        mSubtitleTextController.applyLanguageCode(ietfLanguage);

        // We still need to apply the render preset now, regardless of whether the render preset
        // overrides are enabled, so that we make sure to reset the render preset to the
        // default if we switch off the overrides.
        applyRenderPreset(subtitlePreferences);

        updateSubtitleAvailability(cause, languageChanged);
    }

    /**
     * Chooses the preset index from the preferences, looks up the preset list for the preference's
     * source, and applies that preset and then the timed-text config.
     */
    private void applyRenderPreset(SubtitlePreferences subtitlePreferences) {
        if (!isInitialized()) {
            return;
        }

        // When overrides are off, index 0 is used, which resets the view to the first preset of
        // the source.
        final int presetNumber =
                subtitlePreferences.areDisplaySettingOverridesEnabled() ?
                        subtitlePreferences.getPresetNumber() : 0;

        final SubtitlePresetSource presetSource = subtitlePreferences.getPresetSource();
        // The preference's source needs an entry in the map; initialize stores AIV_SERVICE and
        // DEVICE.
        final SubtitleRenderPresets renderPresetsFromSource = this.mAvailableRenderPresets.get(presetSource);
        // An index past the end applies nothing: with three presets, index 5 leaves the view
        // unchanged.
        if (renderPresetsFromSource.getList().size() > presetNumber) {
            final SubtitleRenderPreset renderPreset = renderPresetsFromSource.getList().get(presetNumber);
            DLog.logf("Applying preset selection %s[%s] == %s", presetSource, presetNumber, renderPreset);
            mSubtitleTextController.applyRenderPreset(renderPreset);
            // Reapplied after every render preset so that the timed-text config is set after the
            // preset.
            mSubtitleTextController.applyPresetsToView(mTimedTextConfig);

            // The font scale is applied last and only when overrides are enabled.
            if (subtitlePreferences.areDisplaySettingOverridesEnabled()) {
                mSubtitleTextController.applyFontScale(subtitlePreferences.getFontScaleInPercent());
            }
        }
    }

    private void updateSubtitleAvailability(@Nonnull final Optional<SubtitleChangeCause> cause, final boolean languageChanged) {
        // Whichever comes second, setAvailableLanguages or updateUserPreferences, is the call that
        // triggers the first selection.
        if (this.mSupportedSubtitleLanguages != null && this.mSubtitlePreferences != null) {
            enableSubtitlesIfAvailable(this.mSubtitlePreferences, cause, languageChanged);
        }
    }

    /**
     * Needs mContext to be non-null; the toast is kept in mAllFailureToast.
     */
    private void showNoSubtitlesAvailableToast() {
        this.mAllFailureToast = Toast.makeText(this.mContext, mContext.getString(R.string.AV_MOBILE_ANDROID_ERRORS_SUBTITLES), Toast.LENGTH_LONG);
        this.mAllFailureToast.show();
    }

    /**
     * @return true once {@link #initialize} has been called; else false.
     */
    public boolean isInitialized() {
        return mIsInitialized;
    }

    /**
     * Builds a new list rather than merging, so languages from an earlier call are dropped.
     */
    public void setAvailableLanguages(@Nonnull final ImmutableSet<SubtitleLanguage> subtitleLanguages) {
        Preconditions.checkNotNull(subtitleLanguages, "supportedLanguages");

        this.mAvailableSubtitleLanguages = Sets.newLinkedHashSet();
        for (final SubtitleLanguage language : subtitleLanguages) {
            this.mAvailableSubtitleLanguages.add(language);
        }
    }

    /**
     * Needs setAvailableLanguages to have run, and needs initialize (without a later clear),
     * because it uses the renderer and the event reporter without null checks.
     */
    public void enableSubtitlesIfAvailable(@Nonnull final SubtitlePreferences preferences,
                                           @Nonnull final Optional<SubtitleChangeCause> cause,
                                           final boolean languageChanged) {
        Preconditions.checkNotNull(cause, "cause");
        Preconditions.checkNotNull(preferences, "preferences");
        Preconditions.checkState(this.mAvailableSubtitleLanguages != null,
                "Cannot enable a language before setting available languages");

        // The match comes from the available languages, the preferred language, the UI language
        // code and the subtitle config; a null result means nothing fits.
        final SubtitleLanguage language = new SubtitleLanguagePicker(mUiLanguageCode, mSubtitleConfig)
                .getBestMatch(this.mAvailableSubtitleLanguages, preferences.getLanguage());

        // Reported before either branch, so the event fires even when subtitles are turned off or
        // no language matches.
        mSubtitleEventReporter.reportTimedTextEventToAloysius(preferences.areSubtitlesEnabled(), language);

        if (!preferences.areSubtitlesEnabled()) {
            // Subtitles must be disabled in our preferences; stop rendering then
            this.mSubtitleRenderer.stopRenderingSubtitles();
            return;
        }

        // The language is set before rendering starts so that the renderer begins with the chosen
        // track.
        if (language != null) {
            // A language matching the preferences is available; render it
            this.mSubtitleRenderer.updateCurrentSubtitleLanguage(language);
            this.mSubtitleRenderer.startRenderingSubtitles();
        } else {
            // The preferred subtitle language was not available; turn subtitles off
            disableSubtitles(preferences);
        }
    }


    /**
     * Removes the language from the available list; subtitles are turned off only when that
     * language fits the user's preference, so losing any other language leaves the current
     * selection alone.
     */
    public void disableSubtitlesIfUnavailable(@Nonnull final SubtitlePreferences preferences,
                                              @Nonnull final SubtitleLanguage disabledLanguage) {
        Preconditions.checkNotNull(preferences, "preferences");
        Preconditions.checkNotNull(disabledLanguage, "disabledLanguage");
        Preconditions.checkState(this.mAvailableSubtitleLanguages != null,
                "Cannot disable a language before setting available languages");

        // Take subtitles that we don't actually have out of the available list
        mAvailableSubtitleLanguages.remove(disabledLanguage);

        // Check to see if the preferred language was the disabled one
        if (disabledLanguage.doesFitLanguagePreference(preferences.getLanguage())) {
            // Rewrites the preferences to point at a language that is still available and turns
            // subtitles off.
            disableSubtitles(preferences);
        }
    }
    /**
     * Changes the passed preferences object itself; when it is mSubtitlePreferences, the
     * presenter's stored preferences change too.
     */
    private void disableSubtitles(@Nonnull final SubtitlePreferences preferences) {
        // Point the preferences at the first remaining available language
        if (!mAvailableSubtitleLanguages.isEmpty()) {
            // For example, with available [en, fr] after de was removed, preferences for de become
            // en with en's subtitle type; with an empty list the language stays as it was.
            final SubtitleLanguage subTitleLanguage = mAvailableSubtitleLanguages.iterator().next();
            preferences.setLanguageCode(subTitleLanguage.getLanguageCode());
            preferences.setSubtitleType(subTitleLanguage.getSubtitleType());
        }
        // Subtitles end up disabled in both cases, so the user must turn them on again before
        // rendering resumes.
        preferences.setSubtitlesEnabled(false);
        this.mSubtitleRenderer.stopRenderingSubtitles();
    }
}
