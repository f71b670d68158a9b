package com.amazon.avod.playbackclient.subtitle;

import com.amazon.avod.media.framework.MediaSystemSharedDependencies;
import com.amazon.avod.playbackclient.subtitle.internal.SubtitleConfig;
import com.amazon.avod.playbackclient.subtitle.internal.SubtitleLanguage;
import com.amazon.avod.playbackclient.subtitle.internal.SubtitleLanguagePreference;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.IETFUtils;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.util.Collection;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Selects the best language code for a given list of languages and required typed.
 */
public class SubtitleLanguagePicker {
    
    private static final boolean USE_LANGUAGE_ONLY = true;
    private static final boolean USE_TYPE = true;
    /**
     * Tried in this order, strictest first: full tag with type, language part with type, full tag
     * with any type, language part with any type. A type match therefore outranks a full-tag
     * match.
     */
    final ImmutableList<MatchStrategy> MATCH_STRATEGIES = ImmutableList.of(
            new MatchStrategy(!USE_LANGUAGE_ONLY, USE_TYPE),
            new MatchStrategy(USE_LANGUAGE_ONLY, USE_TYPE),
            new MatchStrategy(!USE_LANGUAGE_ONLY, !USE_TYPE),
            new MatchStrategy(USE_LANGUAGE_ONLY, !USE_TYPE));
    
    private final String mUiLanguageCode;
    private final SubtitleConfig mSubtitleConfig;
    
    public SubtitleLanguagePicker(@Nonnull final String uiLanguageCode,
                                  @Nonnull final SubtitleConfig subtitleConfig) {
        mUiLanguageCode = Preconditions.checkNotNull(uiLanguageCode, "uiLanguageCode");
        mSubtitleConfig = Preconditions.checkNotNull(subtitleConfig, "subtitleConfig");
    }
    
    public SubtitleLanguagePicker() {
        // Defaults to the current application locale as an IETF tag. It is used only in the
        // UI-language fallback search.
        this(IETFUtils.toIETFLanguageTag(MediaSystemSharedDependencies.getInstance().getLocalization().getCurrentApplicationLocale()),
             SubtitleConfig.getInstance());
    }

    /**
     * Picks the most fitting language out of {@code availableLanguages} for
     * {@code preference}.<br>
     * If no matching language could be found, but the subtitle config allows selecting
     * the UI language as fallback, a matching language for the UI language is searched.
     * 
     * @param availableLanguages Languages to choose from, must not be {@code null}
     * @param preference Desired language, must not be {@code null}
     * @return Matching language of {@code availableLanguages} or {@code null} if no
     *         matching language could be found.
     */
    @Nullable
    public SubtitleLanguage getBestMatch(@Nonnull final Collection<SubtitleLanguage> availableLanguages,
                                         @Nonnull final SubtitleLanguagePreference preference) {
        Preconditions.checkNotNull(availableLanguages, "availableLanguages");
        Preconditions.checkNotNull(preference, "preference");
        
        final SubtitleLanguage matchingSubtitleLanguage = getMatchingSubtitleLanguage(availableLanguages, preference);
        if (matchingSubtitleLanguage != null) {
            return matchingSubtitleLanguage;
        }

        // Reached only when the preference itself found nothing. The UI language is tried with the
        // same subtitle type, and a miss there also yields null.
        if (mSubtitleConfig.allowSelectingUiLanguageAsFallback()) {
            return getMatchingSubtitleLanguage(availableLanguages,
                                               new SubtitleLanguagePreference(mUiLanguageCode, preference.getSubtitleType()));
        }

        return null;
    }

    /**
     * @param availableLanguages Languages to choose from, must not be {@code null}
     * @param preference Desired language, must not be {@code null}
     * @return Matching language of {@code availableLanguages} or {@code null} if no
     *         matching language could be found.
     */
    @Nullable
    private SubtitleLanguage getMatchingSubtitleLanguage(
            @Nonnull final Collection<SubtitleLanguage> availableLanguages,
            @Nonnull final SubtitleLanguagePreference preference) {
        DLog.logf("Searching subtitle for preference %s, %s",
                      preference.getLanguageCode(), preference.getSubtitleType());
        
        // Strategies form the outer loop, so a stricter strategy always wins over list position.
        // Within one strategy, the first accepting language in collection order is returned.
        for (final MatchStrategy strategy : MATCH_STRATEGIES) {
            for (final SubtitleLanguage sl : availableLanguages) {
                if (strategy.accepts(sl, preference)) {
                    return sl;
                }
            }
        }
        return null;
    }
    
    private static class MatchStrategy {
        private final boolean mUseOnlyLanguage;
        private final boolean mUseType;
        
        public MatchStrategy(final boolean useOnlyLanguage,
                             final boolean useType) {
            mUseOnlyLanguage = useOnlyLanguage;
            mUseType = useType;
        }
        
        public boolean accepts(@Nonnull final SubtitleLanguage lang,
                               @Nonnull final SubtitleLanguagePreference preference) {
            // languages in the subtitles might be null
            // but in the preference the language should be set
            if (Strings.isNullOrEmpty(lang.getLanguageCode())) {
                return false;
            }

            // In language-only mode only the primary language of the subtitle tag is compared,
            // e.g. en from en-US. The empty check above keeps blank codes away from this parse.
            final String subtitleLanguageCode = IETFUtils.sanitize(mUseOnlyLanguage
                    ? IETFUtils.getLocaleFromLanguageTag(lang.getLanguageCode()).getLanguage()
                    : lang.getLanguageCode());

            final String expectedLanguageCode = IETFUtils.sanitize(preference.getLanguageCode());

            // Language-only mode compares against the primary language of the preference: if the
            // codes sanitize to pt-br and pt, the subtitle is accepted. Otherwise the sanitized
            // codes must be equal.
            final boolean languageMatches = mUseOnlyLanguage
                    ? expectedLanguageCode.equals(subtitleLanguageCode)
                            || expectedLanguageCode.startsWith(subtitleLanguageCode + "-")
                    : expectedLanguageCode.equals(subtitleLanguageCode);

            // When type is ignored, any subtitle type passes.
            final boolean typeMatches =
                    !mUseType || lang.getSubtitleType() == preference.getSubtitleType();
            return languageMatches && typeMatches;
        }
    }
}
