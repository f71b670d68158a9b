/*
 * Immutable record of one subtitle plugin load, built through its Builder: counts of offered and
 * malformed languages, the set of duplicated languages and one SubtitleLanguageLog per language
 * fetched. The constructor takes the builder's current values into immutable fields, so later
 * builder changes don't reach a record already built.
 */
package com.amazon.video.sdk.avod.playbackclient.subtitle.download;

import com.amazon.avod.playbackclient.subtitle.internal.SubtitleLanguage;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

/**
 * The subtitle plugin's log of one load: how many languages the server offered, how many were
 * malformed or duplicated, and the log of each language file fetched.
 */
public class SubtitlePluginLog {
    private final int mAvailableLanguageCount;
    private final int mMalformedLanguageCount;
    private final ImmutableSet<SubtitleLanguage> mDuplicateLanguages;
    private final ImmutableList<SubtitleLanguageLog> mLanguageLogs;

    private SubtitlePluginLog(final Builder builder) {
        mAvailableLanguageCount = builder.mAvailableLanguageCount;
        mMalformedLanguageCount = builder.mMalformedLanguageCount;
        mDuplicateLanguages = builder.mDuplicateLanguages;
        mLanguageLogs = builder.mLanguageLogs.build();
    }

    @Override
    public String toString() {
        // Only the number of language logs is printed, not the logs themselves.
        return MoreObjects.toStringHelper(this)
                .add("availableLanguages", mAvailableLanguageCount)
                .add("malformedLanguages", mMalformedLanguageCount)
                .add("duplicateLanguages", mDuplicateLanguages)
                .add("languageLogs", mLanguageLogs.size())
                .toString();
    }

    @Nonnull
    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private int mAvailableLanguageCount;
        private int mMalformedLanguageCount;
        /**
         * Defaults are both counts 0, no duplicates and no language logs, so an untouched builder
         * yields an empty log.
         */
        private ImmutableSet<SubtitleLanguage> mDuplicateLanguages = ImmutableSet.of();
        private final ImmutableList.Builder<SubtitleLanguageLog> mLanguageLogs = ImmutableList.builder();

        @Nonnull
        public Builder withAvailableLanguageCount(@Nonnegative final int count) {
            // Each with-call replaces the earlier value; only the language logs accumulate.
            mAvailableLanguageCount = count;
            return this;
        }

        @Nonnull
        public Builder withMalformedLanguageCount(@Nonnegative final int count) {
            mMalformedLanguageCount = count;
            return this;
        }

        @Nonnull
        public Builder withDuplicateLanguages(@Nonnull final ImmutableSet<SubtitleLanguage> languages) {
            mDuplicateLanguages = Preconditions.checkNotNull(languages, "languages");
            return this;
        }

        @Nonnull
        public Builder withIndividualSubtitleLanguageLog(@Nonnull final SubtitleLanguageLog languageLog) {
            // Logs accumulate in the order they are added, and adding the same log twice keeps
            // both.
            mLanguageLogs.add(Preconditions.checkNotNull(languageLog, "languageLog"));
            return this;
        }

        @Nonnull
        public SubtitlePluginLog build() {
            // build can be called again after more logs are added; each record holds the logs
            // added up to its call.
            return new SubtitlePluginLog(this);
        }
    }
}
