/*
 * Converts a service channel schedule into a ChannelScheduleModel by mapping each wire entry to a
 * ScheduleItem through ScheduleItemTransformer. parse builds one transformer per call, holding the
 * DVR lookback and the optional linear restrictions response, and getTransformedSchedule runs it
 * over every entry and drops entries that come back null. For each entry the transformer decorates
 * the title, checks the start time, end time and time zone, and looks up a time-restricted PIN
 * requirement by matching title id and start time against the restricted programs. Entries that
 * lack a start or end time, or cannot be read as UTC, are left out instead of failing the parse.
 */
package com.amazon.avod.liveschedule;

import com.amazon.atv.parentalcontrols.GetLinearRestrictionsResponse;
import com.amazon.atv.parentalcontrols.RestrictedProgram;
import com.amazon.atv.parentalcontrols.RestrictionReason;
import com.amazon.atv.schedule.ChannelSchedule;
import com.amazon.atv.schedule.ChannelScheduleEntry;
import com.amazon.atv.schedule.ScheduleTime;
import com.amazon.atv.schedule.TimeZone;
import com.amazon.atv.title.Title;
import com.amazon.atv.title.v1.TitleV1;
import com.amazon.avod.contentrestriction.Restrictions;
import com.amazon.avod.contentrestriction.RestrictionsBuilder;
import com.amazon.avod.core.ContentRestrictionDataModel;
import com.amazon.avod.core.CoverArtTitleModel;
import com.amazon.avod.core.constants.RestrictionType;
import com.amazon.avod.servicetypes.transformers.coverarttitlemodel.TitleDecorationTransformer;
import com.amazon.avod.servicetypes.transformers.discovery.TransformException;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.Preconditions2;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Parser that translates from a channel schedule wire type to a simpler model.
 */
public class ChannelScheduleParser
{

    /**
     * @param wireType  Wire type containing the channel schedule data returned in service responses.
     * @param lookbackSec   The DVR window (seconds)
     * @return The model
     */
    @Nonnull
    public ChannelScheduleModel parse(@Nonnull final ChannelSchedule wireType,
                                      @Nonnull final Optional<Long> lookbackSec,
                                      @Nonnull final Optional<GetLinearRestrictionsResponse> getLinearRestrictionsResponse)
    {
        // Only these two are checked here; the restrictions Optional is null-checked by the
        // transformer constructor.
        Preconditions.checkNotNull(wireType, "wireType");
        Preconditions.checkNotNull(lookbackSec, "lookbackSec");
        final ScheduleItemTransformer scheduleTransformer =
                new ScheduleItemTransformer(lookbackSec, getLinearRestrictionsResponse);

        return new ChannelScheduleModel(
                wireType.channelID,
                wireType.channelName,
                getTransformedSchedule(wireType.scheduled, scheduleTransformer));
    }

    /**
     * An absent schedule yields an empty list. Lists.transform is a lazy view, so each entry is
     * transformed as copyOf iterates the filtered view, and the nulls returned for unusable
     * entries are removed before the immutable copy is built.
     */
    private ImmutableList<ScheduleItem> getTransformedSchedule(
            final Optional<ImmutableList<ChannelScheduleEntry>> channelSchedule,
            @Nonnull final ScheduleItemTransformer scheduleTransformer) {
        if (!channelSchedule.isPresent()) {
            return ImmutableList.of();
        }

        return ImmutableList.copyOf(
                Iterables.filter(Lists.transform(channelSchedule.get(), scheduleTransformer), Predicates.notNull()));
    }

    /**
     * Creates a new decoration transformer on each call; wrapped in Suppliers.memoize below, so
     * one instance is built lazily and reused for every entry of a parse.
     */
    private static class TitleDecorationTransformerSupplier implements Supplier<TitleDecorationTransformer>
    {
        @Override
        public TitleDecorationTransformer get()
        {
            return new TitleDecorationTransformer();
        }
    }

    /**
     * Maps one wire entry to a ScheduleItem, or to null, which is the signal
     * getTransformedSchedule uses to drop the entry.
     */
    static class ScheduleItemTransformer implements Function<ChannelScheduleEntry, ScheduleItem> {

        private final Optional<Long> mLookbackSeconds;
        private final Supplier<TitleDecorationTransformer> mTitleDecorationTransformerSupplier;
        private final Optional<GetLinearRestrictionsResponse> mGetLinearRestrictionsResponseOptional;

        ScheduleItemTransformer(@Nonnull final Optional<Long> lookbackSec,
                                @Nonnull Optional<GetLinearRestrictionsResponse> getLinearRestrictionsResponse) {
            this(lookbackSec, getLinearRestrictionsResponse,
                                   Suppliers.memoize(new TitleDecorationTransformerSupplier()));
        }

        ScheduleItemTransformer(@Nonnull final Optional<Long> lookbackSec,
                                @Nonnull Optional<GetLinearRestrictionsResponse> getLinearRestrictionsResponse,
                                @Nonnull final Supplier<TitleDecorationTransformer> titleDecorationTransformerSupplier) {
            mLookbackSeconds = Preconditions.checkNotNull(lookbackSec, "lookbackSec");
            mTitleDecorationTransformerSupplier = Preconditions.checkNotNull(
                    titleDecorationTransformerSupplier, "titleDecorationTransformerSupplier");
            mGetLinearRestrictionsResponseOptional =
                    Preconditions.checkNotNull(getLinearRestrictionsResponse, "getLinearRestrictionsResponseOptional");
        }

        @Nullable
        @Override
        public ScheduleItem apply(@Nonnull final ChannelScheduleEntry input) {
            // A missing title or a failed decoration gives an absent title model rather than
            // dropping the entry.
            final Optional<CoverArtTitleModel> titleModel = getCoverArtTitleModel(input.title);

            // Both start and end times are required; an entry missing either falls through to the
            // final null and is dropped.
            if (input.time.isPresent()
                    && input.time.get().startTime.isPresent()
                    && input.time.get().endTime.isPresent()) {

                final ScheduleTime scheduleTime = input.time.get();

                // Should only expect to receive one of these. If there is another one, this will need to be handled properly
                final TimeZone timeZone = scheduleTime.timezone.orNull();
                // An absent time zone passes, as do GMT and UTC; any other zone triggers a weak
                // failure and drops the entry, because its times cannot be read as UTC.
                if ((timeZone != null) && (timeZone != TimeZone.GMT) && (timeZone != TimeZone.UTC)) {
                    Preconditions2.failWeakly(
                            "shortened time zone returned by content schedule service. Unable to parse into UTC, so display time will be wrong");
                    return null;
                }

                // Combines the title card with any time-restricted PIN requirement found by
                // getRestrictions.
                final Optional<ContentRestrictionDataModel> contentRestrictionDataModel =
                        ContentRestrictionDataModel.newBuilder()
                        .buildFromTitleCard(input.title, getRestrictions(input));

                return new ScheduleItem(
                        titleModel, contentRestrictionDataModel, input.titleId, scheduleTime.startTime.get(),
                        scheduleTime.endTime.get(), mLookbackSeconds);
            }

            return null;
        }

        /**
         * Needs the entry's title id and a restrictions response that has programs, else absent.
         * Programs are scanned in order, and the first one whose start time fuzzily matches, whose
         * reason is TIME_RESTRICTED_RATING and whose identifiers include the title id decides the
         * result.
         */
        private Optional<Restrictions> getRestrictions(@Nonnull final ChannelScheduleEntry input) {
            if (!(input.titleId.isPresent() && mGetLinearRestrictionsResponseOptional.isPresent() &&
                    mGetLinearRestrictionsResponseOptional.get().programs.isPresent()))
            {
                return Optional.absent();
            }

            final String inputTitleId = input.titleId.get();

            for (final RestrictedProgram restrictedProgram :
                    mGetLinearRestrictionsResponseOptional.get().programs.get())
            {
                if (fuzzyTimeMatch(input, restrictedProgram) &&
                        restrictedProgram.restriction.isPresent() &&
                        RestrictionReason.TIME_RESTRICTED_RATING.equals(restrictedProgram.restriction.get().reason))
                {
                    for (final String responseTitleId : restrictedProgram.identifiers) {
                        if (inputTitleId.equals(responseTitleId)) {
                            RestrictionType restrictionType = null;
                            // Only PIN_REQUIRED and PIN_SETUP_REQUIRED map to a restriction type;
                            // any other type leaves it null.
                            switch (restrictedProgram.restriction.get().type) {
                                case PIN_REQUIRED:
                                    restrictionType = RestrictionType.NEEDS_TIME_RESTRICTED_PIN_ENTRY;
                                    break;
                                case PIN_SETUP_REQUIRED:
                                    restrictionType = RestrictionType.NEEDS_TIME_RESTRICTED_PIN_SETUP;
                                    break;
                                default:
                                    break;
                            }

                            if (restrictionType != null) {
                                final RestrictionsBuilder restrictionsBuilder = new RestrictionsBuilder();
                                restrictionsBuilder.setPlaybackRestriction(restrictionType);
                                restrictionsBuilder.setPlaybackPinLength(getPinLength());
                                return Optional.of(restrictionsBuilder.build());
                            }

                            // Reached for a matching title id whose type maps to nothing; returns
                            // at once without looking at later programs.
                            return Optional.absent();
                        }
                    }
                }
            }

            return Optional.absent();
        }

        /**
         * Called only from getRestrictions after the response is known to be present. Uses the
         * customer PIN length from the response metadata when every nested Optional is present,
         * otherwise Restrictions.NO_PIN_LENGTH_PROVIDED.
         */
        private int getPinLength() {
            return mGetLinearRestrictionsResponseOptional.get().metadata.isPresent() &&
                    mGetLinearRestrictionsResponseOptional.get().metadata.get().customerPin.isPresent() &&
                    mGetLinearRestrictionsResponseOptional.get().metadata.get().customerPin.get().length.isPresent() ?
                    mGetLinearRestrictionsResponseOptional.get().metadata.get().customerPin.get().length.get() : Restrictions.NO_PIN_LENGTH_PROVIDED;
        }

        /**
         * Counts as a match when either side lacks a start time. Otherwise the epoch-millisecond
         * starts must differ by less than epsilonMs, which is 1,000,000 ms or about 16.7 minutes:
         * an entry starting 500,000 ms after the program matches, while one exactly 1,000,000 ms
         * apart does not.
         */
        private boolean fuzzyTimeMatch(@Nonnull final ChannelScheduleEntry channelScheduleEntry,
                                       @Nonnull final RestrictedProgram restrictedProgram)
        {
            final long epsilonMs = 1000000L;
            return !channelScheduleEntry.time.isPresent() ||
                    !channelScheduleEntry.time.get().startTime.isPresent() ||
                    restrictedProgram.startTime == null ||
                    Math.abs(channelScheduleEntry.time.get().startTime.get().getTime() - restrictedProgram.startTime) < epsilonMs;
        }

        /**
         * The memoized supplier builds the decoration transformer on first use, and the wire title
         * is cast to TitleV1 before decoration. A TransformException is logged and yields an
         * absent title model.
         */
        private Optional<CoverArtTitleModel> getCoverArtTitleModel(final Optional<Title> titleWireType) {
            if (!titleWireType.isPresent()) {
                return Optional.absent();
            }

            try {
                return Optional.of(mTitleDecorationTransformerSupplier.get().transform(
                        (TitleV1) titleWireType.get()));
            } catch (final TransformException e) {
                //swallow and pretend parse never happened
                DLog.warnf("Exception when parsing Title from response: %s", e.getMessage());
                return Optional.absent();
            }
        }
    }
}
