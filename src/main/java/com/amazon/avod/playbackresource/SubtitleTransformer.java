/*
 * Converts an optional list of subtitle wire options into Subtitle objects. An absent list gives
 * an empty result. Otherwise options are first deduplicated by timedTextTrackId, keeping the first
 * one seen, and each remaining option is then mapped. Options missing a required field map to null
 * and are dropped, and every subtitle produced in one call carries the same forced flag.
 */
package com.amazon.avod.playbackresource;

import com.amazon.atvplaybackresource.SubtitleUrlLanguageOption;
import com.amazon.avod.core.Subtitle;
import com.amazon.avod.util.DLog;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Transform subtitle wire type objects.
 */
public class SubtitleTransformer {

    /**
     * Transform subtitle wire type objects.
     */
    @Nonnull
    public ImmutableList<Subtitle> transform(
            @Nonnull final Optional<ImmutableList<SubtitleUrlLanguageOption>> subtitleUrlLanguageOptions,
            final boolean isForced) {
        // Returns an empty immutable list rather than null, so callers can iterate without a
        // check.
        if (!subtitleUrlLanguageOptions.isPresent()) {
            return ImmutableList.of();
        }

        // Deduplication runs before mapping, so a later duplicate is dropped even when its first
        // occurrence turns out to be unusable and is filtered out.
        return FluentIterable
                .from(getFilteredSubtitleUrlLanguageOptions(subtitleUrlLanguageOptions.get()))
                .transform(new WireTypeToSubtitle(isForced))
                .filter(Predicates.notNull())
                .toList();
    }

    @Nonnull
    private ImmutableList<SubtitleUrlLanguageOption> getFilteredSubtitleUrlLanguageOptions(
            @Nonnull final ImmutableList<SubtitleUrlLanguageOption> subtitleUrlLanguageOptions) {
        final List<SubtitleUrlLanguageOption> filteredSubtitleUrlLanguageOptions = new ArrayList<>();
        // Ids already kept during this call; a new set is built per call, so no state is shared
        // across calls.
        final Set<String> timedTextTrackIds = new HashSet<>();

        for (final SubtitleUrlLanguageOption subtitleUrlLanguageOption : subtitleUrlLanguageOptions) {
            // Ignore the redundant SubtitleUrlLanguageOption objects.
            if (subtitleUrlLanguageOption.timedTextTrackId.isPresent()) {
                // The first occurrence wins; for example, ids t1, t2, t1 keep the first two
                // options in that order.
                if (!timedTextTrackIds.contains(subtitleUrlLanguageOption.timedTextTrackId.get())) {
                    timedTextTrackIds.add(subtitleUrlLanguageOption.timedTextTrackId.get());
                    filteredSubtitleUrlLanguageOptions.add(subtitleUrlLanguageOption);
                } else {
                    // Logs the Optional wrapper itself, so the message shows its toString rather
                    // than the bare id.
                    DLog.logf("Ignoring the redundant SubtitleUrlLanguageOption object with timedTextTrackingId: %s", 
                              subtitleUrlLanguageOption.timedTextTrackId);
                }
            } else {
                // Options with no timedTextTrackId are never treated as duplicates, so all of them
                // are kept.
                filteredSubtitleUrlLanguageOptions.add(subtitleUrlLanguageOption);
            }
        }

        // copyOf keeps the input order of the options that were kept.
        return ImmutableList.copyOf(filteredSubtitleUrlLanguageOptions);
    }

    /**
     * Maps SubtitleUrlLanguageOption Wire Type to Subtitle App Type.
     */
    private static class WireTypeToSubtitle implements Function<SubtitleUrlLanguageOption, Subtitle> {

        /**
         * One flag per call marks every subtitle in the result as forced or not.
         */
        private final boolean mIsForced;

        public WireTypeToSubtitle(final boolean isForced) {
            mIsForced = isForced;
        }

        @Nullable
        @Override
        public Subtitle apply(@Nonnull final SubtitleUrlLanguageOption subtitleUrlLanguageOption) {
            Preconditions
                .checkNotNull(subtitleUrlLanguageOption, "item from ImmutableList should not be null");

            // Six fields are required; trackGroupId is optional and is passed as null when absent.
            if (subtitleUrlLanguageOption.displayName.isPresent() &&
                    subtitleUrlLanguageOption.languageCode.isPresent() &&
                    subtitleUrlLanguageOption.url.isPresent() &&
                    subtitleUrlLanguageOption.type.isPresent() &&
                    subtitleUrlLanguageOption.subtype.isPresent() &&
                    subtitleUrlLanguageOption.format.isPresent()) {
                final Subtitle subtitle = new Subtitle(
                    subtitleUrlLanguageOption.displayName.get(),
                    subtitleUrlLanguageOption.languageCode.get(),
                    subtitleUrlLanguageOption.url.get(),
                    subtitleUrlLanguageOption.type.get(),
                    subtitleUrlLanguageOption.subtype.get(),
                    subtitleUrlLanguageOption.format.get(),
                    subtitleUrlLanguageOption.trackGroupId.orNull(),
                    mIsForced);

                return subtitle;
            } else {
                DLog.warnf("Unusable SubtitleUrlLanguageOption: %s/%s/%s/%s/%s/%s/%s",
                           subtitleUrlLanguageOption.displayName, subtitleUrlLanguageOption.languageCode,
                           subtitleUrlLanguageOption.url, subtitleUrlLanguageOption.type,
                           subtitleUrlLanguageOption.subtype, subtitleUrlLanguageOption.format,
                           subtitleUrlLanguageOption.trackGroupId);
                // Null results are removed by the notNull filter in transform, so unusable options
                // leave the list rather than failing it.
                return null;
            }
        }
    }
}
