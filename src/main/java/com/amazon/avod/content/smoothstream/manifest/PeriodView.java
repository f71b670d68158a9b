/*
 * Maps between client-side virtual segment indices, the server manifest's segment indices,
 * presentation times and encode times across an ordered list of periods, each tied to one
 * StreamIndex. The Builder collects periods in call order and gives each a contiguous virtual
 * index range. When it is built from a previous view, a period whose id reappears keeps its
 * earlier virtual numbering, so virtual indices stay stable across manifest refreshes. Every
 * lookup scans the reversed list, newest period first, and uses the first range that contains the
 * key. Index and time lookups log every period's range and throw IndexOutOfBoundsException on a
 * miss, while the encode/media time conversions return -1 instead.
 */
package com.amazon.avod.content.smoothstream.manifest;

import android.support.v4.util.Pair;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Range;

import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Wrapper class for a list of StreamingIndex objects in a manifest
 */
public class PeriodView {
    /**
     * Virtual index given to the first new period of a fresh Builder; each later period continues
     * from the end of the one before it.
     */
    private static final int START_VIRTUAL_INDEX = 0;
    @Nonnull
    private final List<Period> mPeriods;
    @Nonnull
    private final List<Period> mReversedPeriods; //reversed view of mPeriods
    /**
     * Upper endpoint of the last period's virtual range, i.e. the newest virtual index; -1 when
     * there are no periods.
     */
    private final int mLatestVirtualIndex;
    /**
     * Passed from one view to the next by the Builder, so successive views share the same
     * synchronizer unless the Builder was created without a previous view.
     */
    private final MultiPeriodStreamIndexSynchronizer mSynchronizer;

    public static PeriodView createEmptyPeriod() {
        return new PeriodView(Collections.<Period>emptyList(), new MultiPeriodStreamIndexSynchronizer());
    }

    protected PeriodView(@Nonnull final List<Period> periods, final MultiPeriodStreamIndexSynchronizer synchronizer) {
        // A null list is treated as empty, so lookups on such a view simply find nothing.
        mPeriods = periods == null ? Collections.<Period>emptyList() : periods;
        // A reversed view of the same list rather than a copy, so the lookups below walk periods
        // from last added to first and the later period wins where ranges overlap.
        mReversedPeriods = Lists.reverse(mPeriods);
        mSynchronizer = synchronizer;
        if (mPeriods.isEmpty()) {
            mLatestVirtualIndex = -1; //this value should never actually be used, but provides easier debugging
        } else {
            // The last period in list order is taken as the newest; this relies on the Builder
            // adding periods in timeline order.
            mLatestVirtualIndex = mPeriods.get(mPeriods.size() - 1).getVirtualIndexRange().upperEndpoint();
        }
    }

    /**
     * @param virtualSegmentIndex the client side virtual segment index number to look up
     * @return The pair with segment index number on the server side for the segment [virtualSegmentIndex]
     *          and the corresponding StreamIndex object that contains the segment
     */
    public Pair<Integer, StreamIndex> lookupManifestIndexAndStream(final int virtualSegmentIndex) {
        // Converts by distance from the end of the period. Example: manifest range [100,110] with
        // virtual range [0,10]; virtual 7 is 3 below the virtual top, so the result is 110 - 3 =
        // 107.
        for (Period period : mReversedPeriods) {
            final Range<Integer> virtualIndexRange = period.getVirtualIndexRange();
            if (virtualIndexRange.contains(virtualSegmentIndex)) {
                Integer streamLatestManifestIndex = period.getIndexRange().upperEndpoint();
                Integer distanceToLatestSegment = (virtualIndexRange.upperEndpoint()
                        - virtualSegmentIndex);
                return Pair.create(streamLatestManifestIndex
                        - distanceToLatestSegment, period.getStreamIndex());
            }
        }
        // On a miss, every period's virtual range is logged before throwing, to show where the
        // requested index falls relative to the window.
        DLog.devf("warning! cannot find requested StreamIndex for virtualIndex " + virtualSegmentIndex);
        for (Period period : mReversedPeriods) {
            final Range<Integer> virtualIndexRange = period.getVirtualIndexRange();
            DLog.devf("warning! PeriodRange StreamType:%10s periodId :%s -> %d : %d", period.getStreamIndex().getType(),
                    period.getId(), virtualIndexRange.lowerEndpoint(), virtualIndexRange.upperEndpoint());
        }
        throw new IndexOutOfBoundsException(String
                .format("Requested streamIndex for virtual segmentIndex: %s not found", virtualSegmentIndex));
    }

    /**
     * Build a diagnostic message regarding an invalid segmentTimeInNanos that could not be resolved to a virtual segment index
     *
     * @param segmentTimeInNanos the segment time (in Nanos) that could not be resolved to a virtual segment index
     * @return a diagnostic message regarding an invalid segmentTimeInNanos
     */
    public String buildInvalidSegmentTimeQos(final long segmentTimeInNanos) {

        // Produces only a message for the exception thrown by lookupVirtualIndex; it does not
        // search for the index itself.
        final ListIterator<Period> normalOrderIter = mPeriods.listIterator();

        if (mPeriods.isEmpty()) {
            return String
                    .format("Requested virtual Index for segmentTimeInNanos: %s Period List is empty!", segmentTimeInNanos);
        }

        // The timeline bounds come from the first period's start and the last period's end; the
        // reversed view's first element is the last period.
        final long firstSegmentTimeInNanos = mPeriods.get(0).getTimeRangeInNanos().lowerEndpoint();
        final long lastSegmentTimeInNanos = mReversedPeriods.get(0).getTimeRangeInNanos().upperEndpoint();

        Period previousPeriod = null;
        while (normalOrderIter.hasNext()) {

            final Period currentPeriod = normalOrderIter.next();

            // The first period only seeds previousPeriod; gaps are checked between each
            // consecutive pair, so a list of one period always ends in the outside-the-timeline
            // message.
            if (previousPeriod == null) {
                previousPeriod = currentPeriod;
                continue;
            }

            // Time ranges are closed-open, so a time equal to the previous period's end belongs to
            // neither period and is reported as in the gap. The later period's id is printed first
            // in the message.
            if ((segmentTimeInNanos < currentPeriod.getTimeRangeInNanos().lowerEndpoint())
                    && (segmentTimeInNanos >= previousPeriod.getTimeRangeInNanos().upperEndpoint())
                    ) {
                return String.format("Requested virtual Index for segmentTimeInNanos: %s not found" +
                                " in timeline: %s -> %s gap range: (%s, %s) between periods: (%s, %s)",
                        segmentTimeInNanos,
                        firstSegmentTimeInNanos, lastSegmentTimeInNanos,
                        previousPeriod.getTimeRangeInNanos().upperEndpoint(),
                        currentPeriod.getTimeRangeInNanos().lowerEndpoint(),
                        currentPeriod.getId(), previousPeriod.getId()
                );
            }

            previousPeriod = currentPeriod;
        }

        // Reached when the time falls before the first period, at or after the last period's end,
        // or in a case no gap between neighbours explains.
        return String.format("Requested virtual Index for segmentTimeInNanos: %s is outside the timeline: %s -> %s ",
                segmentTimeInNanos,
                firstSegmentTimeInNanos,
                lastSegmentTimeInNanos);
    }

    /**
     * @param segmentTimeInNanos the segment time (in Nanos) to look up
     * @return an absolute virtual index corresponding to the [segmentTimeInNanos]
     */
    public int lookupVirtualIndex(long segmentTimeInNanos) {
        // The StreamIndex turns the time into its own chunk index, which is then shifted by the
        // same distance-from-end rule as lookupManifestIndexAndStream. Example: manifest range
        // [100,110], virtual range [0,10], chunk index 104 is 6 below 110, giving virtual 10 - 6 =
        // 4.
        for (Period period : mReversedPeriods) {
            if (period.getTimeRangeInNanos().contains(segmentTimeInNanos)) {
                Range<Integer> indexRange = period.getIndexRange();
                Range<Integer> virtualIndexRange = period.getVirtualIndexRange();
                StreamIndex streamIndex = period.getStreamIndex();

                int streamSegmentIndex = streamIndex.getChunkIndexFromNanos(segmentTimeInNanos);
                int manifestIndexPoint = indexRange.upperEndpoint();
                int distanceToManifestEnd = manifestIndexPoint - streamSegmentIndex;
                int virtualIndexPoint = virtualIndexRange.upperEndpoint();
                return virtualIndexPoint - distanceToManifestEnd;
            }
        }
        DLog.devf("warning! cannot find virtual Index for segmentTimeInNanos " + segmentTimeInNanos);
        for (Period period : mReversedPeriods) {
            final Range<Long> timeRangeInNanos = period.getTimeRangeInNanos();
            DLog.devf("warning! PeriodRange StreamType:%10s periodId :%s -> %d : %d",
                    period.getStreamIndex().getType(), period.getId(),
                    timeRangeInNanos.lowerEndpoint(), timeRangeInNanos.upperEndpoint());
        }
        // The exception text comes from buildInvalidSegmentTimeQos, which tells a gap between
        // periods apart from a time outside the whole timeline.
        throw new IndexOutOfBoundsException(buildInvalidSegmentTimeQos(segmentTimeInNanos));
    }


    /**
     * @param segmentTimeInNanos the segment time (in Nanos) to look up
     * @return the StreamIndex which corresponds to the segmentTimeInNanos
     */
    public StreamIndex lookupPeriodWithTimestamp(long segmentTimeInNanos) {
        // Matches against the closed-open time range, so a time exactly at a period's end falls to
        // the following period or fails.
        for (Period period : mReversedPeriods) {
            if (period.getTimeRangeInNanos().contains(segmentTimeInNanos)) {
                return period.getStreamIndex();
            }
        }
        DLog.devf("warning! cannot find stream index for segmentTimeInNanos " + segmentTimeInNanos);
        for (Period period : mReversedPeriods) {
            DLog.devf("warning! PeriodRange StreamType:%10s periodId:%s -> %d : %d", period.getStreamIndex().getType(),
                    period.getId(), period.getTimeRangeInNanos().lowerEndpoint(), period.getTimeRangeInNanos().upperEndpoint());
        }
        throw new IndexOutOfBoundsException(
                String.format("Requested stream index for segmentTimeInNanos: %s is out of window", segmentTimeInNanos));
    }

    /**
     * Converts a presentation media time to an encoded time stamp on the StreamIndex which corresponds to the segmentTimeInNanos
     * @param mediaTimeInMillis the presentation media time
     */
    public long convertMediaTimeToEncodeTimeMillis(final long mediaTimeInMillis)
    {
        // -1 marks an invalid encode time and is what convertEncodeTimeToMediaTimeMillis checks
        // for.
        long encodeTimeMillis = -1; //return invalid encode time if media time is outside of currently active streams

        try {
            // The period is found by time in nanoseconds, but the StreamIndex converts the
            // original millisecond value.
            StreamIndex streamIndex = lookupPeriodWithTimestamp(TimeUnit.MILLISECONDS.toNanos(mediaTimeInMillis));
            encodeTimeMillis = streamIndex.getEncodeTimeMillis(mediaTimeInMillis);
        }
        catch(IndexOutOfBoundsException ex) {
            //Listener provided a media timestamp which is not currently within an active period/streamindex
        }


        return encodeTimeMillis;
    }

    /**
     * Converts an encoded time stamp on the StreamIndex to the a presentation media time which corresponds to the encodeTimeMillis
     * @param encodeTimeMillis the encoded time stamp
     */
    public long convertEncodeTimeToMediaTimeMillis(long encodeTimeMillis)
    {
        //Return immediately if encodeTime is invalid
        if(encodeTimeMillis == -1)
        {
            return -1;
        }

        long mediaTimeMillis = -1;

        // Unlike the media-time path, this lookup returns null instead of throwing, and null
        // leaves the result at -1.
        StreamIndex streamIndex = lookupPeriodWithEncodeTimestamp(encodeTimeMillis);
        if(streamIndex != null)
        {
            mediaTimeMillis = streamIndex.getMediaTimeFromEncodeTimeMillis(encodeTimeMillis);
        }

        return mediaTimeMillis;
    }

    /**
     * @param encodeTimeMillis the encoded time stamp to look up
     * @return the StreamIndex which corresponds to the encodeTimeMillis. Returns null if timestamp is outside of currently known ranges
     */
    @Nullable
    private StreamIndex lookupPeriodWithEncodeTimestamp(final long encodeTimeMillis) {
        for (Period period : mReversedPeriods) {
            // Encode ranges are closed, so both the start and end encode times of a period match
            // it.
            if (period.getEncodeTimeRangeInMillis().contains(encodeTimeMillis)) {
                return period.getStreamIndex();
            }
        }
        DLog.devf("Warning! cannot find stream index for encode time for segmentEncodeTimeInMillis %d", encodeTimeMillis);
        return null;
    }

    /**
     * Finds the newest period with this id and returns its manifest index range as first and its
     * virtual range as second; the Builder uses this to carry virtual numbering over from a
     * previous view. Returns null when the id is absent.
     */
    @Nullable
    private Pair<Range<Integer>, Range<Integer>> lookupManifestToVirtualIndexRanges(final String period) {
        for (Period pr : mReversedPeriods) {
            if (pr.getId().equals(period)) {
                return new Pair<Range<Integer>, Range<Integer>>(pr.getIndexRange(), pr.getVirtualIndexRange());
            }
        }
        return null;
    }

    public int getLatestVirtualIndex() {
        return mLatestVirtualIndex;
    }

    public MultiPeriodStreamIndexSynchronizer getStreamIndexSynchronizer() {
        return mSynchronizer;
    }

    /**
     * @return the list of Period objects
     */
    @Nonnull
    public List<Period> getPeriods() {
        return mPeriods;
    }

    /**
     * One period of a single stream: its id, the StreamIndex that serves its segments, its closed
     * manifest and virtual index ranges (equal length), its closed-open time range in nanoseconds
     * and its closed encode time range in milliseconds. All fields are required; the constructor
     * throws NullPointerException on any null.
     */
    public static class Period {

        private final String mId;
        private final StreamIndex mStreamIndex;
        private final Range<Integer> mIndexRange;
        private final Range<Integer> mVirtualIndexRange;
        private final Range<Long> mTimeRangeInNanos;
        private final Range<Long> mEncodeTimeRangeInMillis;

        protected Period(@Nonnull final String id,
                         @Nonnull final StreamIndex streamIndex,
                         @Nonnull final Range<Integer> indexRange,
                         @Nonnull final Range<Integer> virtualIndexRange,
                         @Nonnull final Range<Long> timeRangeInNanos,
                         @Nonnull final Range<Long> encodeTimeRangeInMillis) {
            mId = Preconditions.checkNotNull(id, "id");
            mStreamIndex = Preconditions.checkNotNull(streamIndex, "streamIndex");
            mIndexRange = Preconditions.checkNotNull(indexRange, "indexRange");
            mVirtualIndexRange = Preconditions.checkNotNull(virtualIndexRange, "virtualIndexRange");
            mTimeRangeInNanos = Preconditions.checkNotNull(timeRangeInNanos, "timeRangeInNanos");
            mEncodeTimeRangeInMillis = Preconditions.checkNotNull(encodeTimeRangeInMillis, "encodeTimeRangeInMillis");
        }

        @Nonnull
        public String getId() {
            return mId;
        }

        @Nonnull
        public StreamIndex getStreamIndex() {
            return mStreamIndex;
        }

        @Nonnull
        public Range<Integer> getIndexRange() {
            return mIndexRange;
        }

        @Nonnull
        public Range<Integer> getVirtualIndexRange() {
            return mVirtualIndexRange;
        }

        @Nonnull
        public Range<Long> getTimeRangeInNanos() {
            return mTimeRangeInNanos;
        }

        public Range<Long> getEncodeTimeRangeInMillis() {
            return mEncodeTimeRangeInMillis;
        }
    }

    public static final class Builder {
        /**
         * Periods in the order withPeriod was called; build hands this same list to the new view.
         */
        private final List<Period> mPeriods;
        /**
         * Null for a fresh Builder; otherwise consulted by period id so that reappearing periods
         * keep their virtual numbering.
         */
        private final PeriodView mPreviousPeriodView;
        private final MultiPeriodStreamIndexSynchronizer mPreviousSynchronizer;
        private final boolean mIsPeriodViewDebugLogsEnabled;
        private final boolean mManifestFragmentContiguityValidationEnabled;
        /**
         * Next free virtual index, advanced past each added period's virtual range.
         */
        private int currentVirtualIndex = START_VIRTUAL_INDEX;

        /**
         * Starts a timeline with no previous view and a new synchronizer, so virtual numbering
         * begins at START_VIRTUAL_INDEX.
         */
        Builder(@Nonnull final RefreshableManifestValidator.RefreshableManifestValidatorConfig refreshableManifestValidatorConfig) {
            Preconditions.checkNotNull(refreshableManifestValidatorConfig, "refreshableManifestValidatorConfig");
            mPeriods = Lists.newLinkedList();
            mPreviousPeriodView = null;
            mPreviousSynchronizer = new MultiPeriodStreamIndexSynchronizer();

            mIsPeriodViewDebugLogsEnabled = refreshableManifestValidatorConfig.isPeriodViewDebugLogsEnabled();
            mManifestFragmentContiguityValidationEnabled = refreshableManifestValidatorConfig.getManifestFragmentContiguityValidationEnabled();
        }

        /**
         * previousPeriodView must be non-null, because its synchronizer is read at once and reused
         * by the built view.
         */
        public Builder(@Nonnull final RefreshableManifestValidator.RefreshableManifestValidatorConfig refreshableManifestValidatorConfig,
                       final PeriodView previousPeriodView) {
            Preconditions.checkNotNull(refreshableManifestValidatorConfig, "refreshableManifestValidatorConfig");
            mPeriods = Lists.newLinkedList();
            mPreviousPeriodView = previousPeriodView;
            mPreviousSynchronizer = previousPeriodView.getStreamIndexSynchronizer();

            mIsPeriodViewDebugLogsEnabled = refreshableManifestValidatorConfig.isPeriodViewDebugLogsEnabled();
            mManifestFragmentContiguityValidationEnabled = refreshableManifestValidatorConfig.getManifestFragmentContiguityValidationEnabled();
        }

        public Builder() {
            this(RefreshableManifestValidator.RefreshableManifestValidatorConfig.getInstance());
        }

        public Builder withPeriod(@Nonnull final String periodId,
                                  final int periodStart,
                                  final int periodEnd,
                                  @Nonnull final StreamIndex streamIndex) throws ContentException {
            Preconditions.checkNotNull(periodId, "periodId");
            Preconditions.checkNotNull(streamIndex, "streamIndex");
            final int streamIndexId = streamIndex.getIndex();
            // Both ends are inclusive, so the period holds numIndices + 1 segments.
            final Range<Integer> indexRange = Range.closed(periodStart, periodEnd);
            final int numIndices = periodEnd - periodStart;


            boolean isExistPrevious = false;
            if (mPreviousPeriodView != null) {
                // If the previous view had a period with this id, the virtual start is realigned
                // so each manifest index keeps its old virtual index. Example: previous manifest
                // [100,110] with virtual [0,10], new manifest [105,120]; the start becomes (105 -
                // 100) + 0 = 5, giving virtual range [5,20].
                final Pair<Range<Integer>, Range<Integer>> indexRangePair = mPreviousPeriodView.lookupManifestToVirtualIndexRanges(periodId);
                if (indexRangePair != null) {
                    Range previousIndexRange = indexRangePair.first;
                    Range previousVirtualRange = indexRangePair.second;
                    currentVirtualIndex = (indexRange.lowerEndpoint() - (Integer) previousIndexRange.lowerEndpoint())
                            + (Integer) previousVirtualRange.lowerEndpoint();

                    // With validation on, the old and new manifest ranges must overlap or touch:
                    // [100,110] then [110,120] passes, while [100,110] then [112,120] throws
                    // MALFORMED_MANIFEST.
                    if (mManifestFragmentContiguityValidationEnabled && (!previousIndexRange.isConnected(indexRange))) {
                        throw new ContentException(ContentException.ContentError.MALFORMED_MANIFEST, String.format(Locale.US,
                                "Manifest indices are not connected: [%d,%d] and [%d,%d]",
                                previousIndexRange.lowerEndpoint(), previousIndexRange.upperEndpoint(),
                                indexRange.lowerEndpoint(), indexRange.upperEndpoint()));
                    }

                    isExistPrevious = true;
                }
            }

            // A period with a new id continues from wherever the previous call left
            // currentVirtualIndex; a realigned one also moves it, so later new periods follow on
            // from it.
            final Range<Integer> virtualIndexRange = Range.closed(currentVirtualIndex, currentVirtualIndex + numIndices);
            // Adding numIndices + 1 moves past the inclusive upper endpoint; in the example above
            // the next period would start at 21.
            currentVirtualIndex += numIndices + 1;

            final long periodStartTimeInNanos = streamIndex.getChunkTimeInNanos(periodStart);
            // The end time is the start of the last chunk plus its duration, so the range covers
            // the whole last segment and is stored closed-open.
            final long periodEndTimeInNanos = streamIndex.getChunkTimeInNanos(periodEnd) +
                    streamIndex.getChunkDurationInNanos(periodEnd);

            if (isExistPrevious && mIsPeriodViewDebugLogsEnabled) {
                DLog.logf("PeriodView Stream: %d :%-10s PeriodId: %-15s Virtual: %-15s Manifest: %-15s TimelineRange: %d ~ %d",
                        streamIndexId, streamIndex.getType(), periodId, virtualIndexRange, indexRange,
                        periodStartTimeInNanos, periodEndTimeInNanos);
            }

            // Encode times are derived from the period's time bounds after truncating them to
            // milliseconds.
            final long encodeTimeInMillisStart = streamIndex.getEncodeTimeMillis(TimeUnit.NANOSECONDS.toMillis(periodStartTimeInNanos));
            final long encodeTimeInMillisEnd = streamIndex.getEncodeTimeMillis(TimeUnit.NANOSECONDS.toMillis(periodEndTimeInNanos));
            DLog.devf("PeriodView " +
                            " Stream: %d :%-10s PeriodId: %-15s EncodeTimelineRange(ms): %d ~ %d",
                    streamIndexId, streamIndex.getType(), periodId, encodeTimeInMillisStart, encodeTimeInMillisEnd);

            // Added in call order; the lookups on the built view assume later calls describe newer
            // periods.
            mPeriods.add(new Period(periodId, streamIndex, indexRange, virtualIndexRange,
                    Range.closedOpen(periodStartTimeInNanos, periodEndTimeInNanos),
                    Range.closed(encodeTimeInMillisStart, encodeTimeInMillisEnd)));

            return this;
        }

        public PeriodView build() {
            // The view is created over the Builder's own list and the carried-over synchronizer.
            return new PeriodView(mPeriods, mPreviousSynchronizer);
        }

    }
}
