/*
 * Holds one channel's id, name and schedule items, built either by the parser in this package or
 * as an empty model, and answers which item covers a given moment. Lookups scan the whole item
 * list and compare each item's start and end times as epoch milliseconds.
 */
package com.amazon.avod.liveschedule;

import com.amazon.avod.util.Preconditions2;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Range;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * DTO model for a channel schedule.
 */
public class ChannelScheduleModel {

    /**
     * The values are reachable both as public final fields and through the getters below; the name
     * is absent for an empty model.
     */
    public final Optional<String> mChannelId;
    public final Optional<String> mChannelName;
    public final ImmutableList<ScheduleItem> mScheduledItems;

    /**
     * @param channelId   Channel identifier.
     * @param channelName Channel name.
     */
    ChannelScheduleModel(@Nonnull final Optional<String> channelId,
                         @Nonnull final Optional<String> channelName,
                         @Nonnull final ImmutableList<ScheduleItem> scheduledItems) {
        mChannelId = Preconditions.checkNotNull(channelId, "channelId");
        mChannelName = Preconditions.checkNotNull(channelName, "channelName");
        mScheduledItems = Preconditions.checkNotNull(scheduledItems, "scheduledItems");
    }

    /**
     * @return The channel id
     */
    public Optional<String> getChannelId() {
        return mChannelId;
    }

    /**
     * @return The channel name
     */
    public Optional<String> getChannelName() {
        return mChannelName;
    }

    /**
     * @return All scheduled items for this channel (past, present and future)
     */
    public ImmutableList<ScheduleItem> getScheduledItems() {
        return mScheduledItems;
    }

    /**
     * Returns the item whose half-open range [start, end) contains timecode, in epoch
     * milliseconds, or absent if none does. With items 1000–2000 and 2000–3000, timecode 2000
     * matches only the second, so adjoining items never both match at their shared boundary.
     */
    public Optional<ScheduleItem> getScheduleItemAt(final long timecode) {
        final class ScheduleFilter implements Predicate<ScheduleItem> {
            @Override
            public boolean apply(@Nonnull ScheduleItem input) {
                final long start = input.getStartTime().getTime();
                final long end = input.getEndTime().getTime();
                return Range.closedOpen(start, end).contains(timecode);
            }
        }

        final FluentIterable<ScheduleItem> candidateScheduleItems =
                FluentIterable.from(mScheduledItems).filter(new ScheduleFilter());
        // Overlapping items only trigger a weak state check, and last() then returns the latest
        // match in list order.
        Preconditions2.checkStateWeakly(candidateScheduleItems.size() < 2,
                "Timecode %s falls within multiple schedule items, taking last timecode", timecode);
        return candidateScheduleItems.last();
    }

    /**
     * @return An empty channel model
     */
    public static ChannelScheduleModel newEmptyChannelModel(@Nullable final String channelId) {
        // The schedule is empty, so getScheduleItemAt on this model always returns absent; a null
        // channelId becomes an absent id.
        return new ChannelScheduleModel(Optional.fromNullable(channelId),
                Optional.<String>absent(), ImmutableList.<ScheduleItem>of());
    }
}
