/*
 * Presents the subtitle adaptation sets of every period in a DASH manifest as one stream addressed
 * by virtual chunk index. initialize scans all periods through the native manifest bindings and
 * takes the first subtitle stream in each period. It wraps that stream as a DashStreamIndex and
 * registers its segment range with a PeriodView builder; initialize runs from the factory and
 * again on each applyPeriodView. Per-chunk queries ask mPeriodView to turn a virtual index into a
 * pair of local index and stream, then delegate to that stream. Quality lookups fall back to the
 * first stored stream when the view lacks the index. Stream-wide properties come from that first
 * stream or are fixed values.
 */
package com.amazon.avod.smoothstream.dash;

import android.support.v4.util.Pair;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.smoothstream.PeriodAwareStreamIndex;
import com.amazon.avod.content.smoothstream.manifest.PeriodView;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.RefreshableManifestValidator;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.manifest.StreamType;
import com.amazon.avod.content.smoothstream.manifest.VideoQualityLevel;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * SubtitlesMultiPeriodStreamIndex is used for keeping an array of subtitles stream index starting
 * from the first view period timeline. It holds the conjunction of all subtitle stream indexes in
 * all view periods.
 */
class SubtitlesMultiPeriodStreamIndex implements PeriodAwareStreamIndex {
    /**
     * Position 0 in mDashStreamIndices. Periods without subtitles are skipped, so this is the
     * earliest period that had a subtitle stream, not necessarily manifest period 0.
     */
    private static final int FIRST_PERIOD_INDEX = 0;

    /**
     * Shared zero-length result that getSortedQualityLevels returns when no period has a subtitle
     * stream.
     */
    private static final QualityLevel[] BLANK_QUALITIES = new QualityLevel[0];

    /**
     * Streams from the latest scan, in period order, at most one per period and empty when no
     * period has subtitles. They are released here on a rescan and in release.
     */
    private final List<DashStreamIndex> mDashStreamIndices;
    /**
     * Set only at the end of initialize; getPeriodView rejects it while it is still null.
     */
    private PeriodView mPeriodView;

    private final DashManifestJni mManifestJni;
    private final long mManifestHandle;
    private final int mIndex;
    private final long mManifestTimescale;
    private final DrmScheme mDrmScheme;
    private final boolean mIsDynamic;
    private final RefreshableManifestValidator.RefreshableManifestValidatorConfig mRefreshableManifestValidatorConfig;


    SubtitlesMultiPeriodStreamIndex(@Nonnull final DashManifestJni manifestJni,
                                    final long manifestHandle,
                                    final int index,
                                    final long manifestTimescale,
                                    @Nonnull final DrmScheme drmScheme,
                                    @Nonnull final RefreshableManifestValidator.RefreshableManifestValidatorConfig refreshableManifestValidatorConfig) {
        this.mDashStreamIndices = Lists.newLinkedList();

        this.mManifestJni = Preconditions.checkNotNull(manifestJni, "manifestJni");
        this.mManifestHandle = manifestHandle;
        this.mIndex = index;
        this.mManifestTimescale = manifestTimescale;
        this.mDrmScheme = Preconditions.checkNotNull(drmScheme, "drmScheme");
        // Read once at construction; it decides how isLastPlayableChunk and
        // isLastDownloadableChunk find the end of the stream.
        this.mIsDynamic = manifestJni.isDynamic(manifestHandle);
        this.mRefreshableManifestValidatorConfig =
                Preconditions.checkNotNull(refreshableManifestValidatorConfig, "refreshableManifestValidatorConfig");
    }


    private void initialize(@Nonnull final PeriodView initialView) throws ContentException {
        // A count below 1 stops the scan with MALFORMED_MANIFEST before any stream is created.
        final int periodCount = mManifestJni.getPeriodCount(mManifestHandle);
        if (periodCount < 1) {
            throw new ContentException(ContentException.ContentError.MALFORMED_MANIFEST, "period count can't be zero or negative");
        }

        // The builder starts from the given view, so the periods added below are combined with
        // what that view already holds.
        final PeriodView.Builder newPeriodViewBuilder = new PeriodView.Builder(
                this.mRefreshableManifestValidatorConfig, initialView);

        // Iterate over periods to build a PeriodView
        for (int periodIndex = 0; periodIndex < periodCount; periodIndex++) {
            final int streamAFmtCount = this.mManifestJni.getAvailableStreamCount(mManifestHandle, periodIndex);
            final long periodHandle = mManifestJni.getPeriodHandle(mManifestHandle, periodIndex);
            final String periodidString = this.mManifestJni.getPeriodIdString(periodHandle);

            //find the subtitle streamIndex for this period
            int streamNo;
            boolean stream_found = false;
            // Linear search for the first subtitle stream. For a period with streams video, audio,
            // subtitles it stops at streamNo 2. With no match, streamNo ends equal to
            // streamAFmtCount, which is the number the "cant find" log prints.
            for (streamNo = 0; streamNo < streamAFmtCount; streamNo++) {
                final long StreamHandle = this.mManifestJni.getAvailableStream(mManifestHandle, periodIndex, streamNo);
                if (this.mManifestJni.getStreamIndexType(StreamHandle) == StreamType.SUBTITLES) {
                    stream_found = true;
                    break;
                }
            } //end of for (streamNo...
            if (stream_found == false) {
                DLog.logf("cant find subtitle the streamNo : %d for periodid : %s", streamNo, periodidString);
                continue; //subtitle not found in this period
            }
            DLog.logf("found the subtitle streamNo : %d for periodid : %s", streamNo, periodidString);
            // The handle is fetched again for the matched stream number; a value of 0 skips the
            // period just like a missing subtitle stream.
            final long adaptationSetHandle = this.mManifestJni.getAvailableStream(mManifestHandle, periodIndex, streamNo);
            //in theory, period which has no subtitle returns streamHandle 0
            if (adaptationSetHandle == 0) {
                DLog.logf("cant find subtitle adaptations set periodIndex : %d, mIndex : %d, periodid: %s"
                        , periodIndex
                        , mIndex
                        , periodidString
                );
                continue;
            }
            // streamNo is the stream's position within this period, not across the manifest.
            final DashStreamIndex dashIndex = DashStreamIndex.createDashIndex(this.mManifestJni,
                    mManifestHandle, periodHandle, adaptationSetHandle, streamNo,
                    true,
                    this.mManifestTimescale, this.mDrmScheme
            );
            this.mDashStreamIndices.add(dashIndex);
            // This period's first and last segment indexes are the local range that the period
            // view maps onto virtual indexes.
            final int firstSegmentIndex = dashIndex.getFirstSegmentIndex();
            final int lastSegmentIndex = dashIndex.getLastSegmentIndex();

            // A null period id is registered as an empty string.
            newPeriodViewBuilder.withPeriod(
                    periodidString != null ? periodidString : "",
                    firstSegmentIndex,
                    lastSegmentIndex,
                    dashIndex
            );
        }

        // mPeriodView changes only here, after every period is processed. If a call above throws,
        // the old view stays while mDashStreamIndices holds only the streams added so far.
        this.mPeriodView = newPeriodViewBuilder.build();
    }//end of initialize


    /**
     * Creates the index and initializes it from an empty period view.
     */
    static SubtitlesMultiPeriodStreamIndex createMultiPeriodDashIndex(
            @Nonnull final DashManifestJni manifestJni,
            final long manifestHandle,
            final int index,
            final long manifestTimescale,
            @Nonnull final DrmScheme drmScheme) throws ContentException {

        // Uses the shared validator config, so this factory is the usual way to build a ready
        // instance.
        final SubtitlesMultiPeriodStreamIndex dashSubtitlesMultiPeriodStreamIndex = new SubtitlesMultiPeriodStreamIndex(manifestJni, manifestHandle, index, manifestTimescale, drmScheme,
                RefreshableManifestValidator.RefreshableManifestValidatorConfig.getInstance());

        // An empty starting view means the period view is built only from this manifest's periods.
        dashSubtitlesMultiPeriodStreamIndex.initialize(PeriodView.createEmptyPeriod());
        return dashSubtitlesMultiPeriodStreamIndex;
    }

    @Override
    public void applyPeriodView(@Nonnull final PeriodView periodView) throws ContentException {
        // Each applied view runs the full period scan again against the current manifest handle.
        // The streams of the previous scan are replaced and released.
        final List<DashStreamIndex> previousIndices = Lists.newArrayList(this.mDashStreamIndices);
        this.mDashStreamIndices.clear();
        this.initialize(Preconditions.checkNotNull(periodView, "periodView"));
        for (final DashStreamIndex dashStreamIndex : previousIndices) {
            dashStreamIndex.release();
        }
    }

    @Override
    @Nonnull
    public PeriodView getPeriodView() {
        // Throws NullPointerException if no scan has finished.
        Preconditions.checkNotNull(this.mPeriodView, "mPeriodView");
        return this.mPeriodView;
    }

    @Override
    public int getIndex() {
        return mIndex;
    }

    @Override
    public QualityLevel[] getSortedQualityLevels(final int index) {
        // Returns an empty array when there are no streams, where the other quality lookups throw
        // through checkIfAtLeastOnePeriodHasSubtitleStream.
        if (this.mDashStreamIndices.size() == 0) {
            return BLANK_QUALITIES;
        }
        try {
            final Pair<Integer, StreamIndex> pair = this.mPeriodView.lookupManifestIndexAndStream(index);
            return pair.second.getSortedQualityLevels(pair.first);
        } catch (final IndexOutOfBoundsException e) {
            // Fall back to the first period's stream when the index is not in the period view
            return this.mDashStreamIndices.get(FIRST_PERIOD_INDEX).getSortedQualityLevels(index);
        }
    }

    @Override
    public QualityLevel getQualityLevel(final int index, final int qualityIndex) {
        // There is no emptiness check here, so with no streams an index outside the view ends in
        // the list's own IndexOutOfBoundsException from get(0).
        try {
            final Pair<Integer, StreamIndex> pair = this.mPeriodView.lookupManifestIndexAndStream(index);
            return pair.second.getQualityLevel(pair.first, qualityIndex);
        } catch (final IndexOutOfBoundsException e) {
            return this.mDashStreamIndices.get(FIRST_PERIOD_INDEX).getQualityLevel(index, qualityIndex);
        }
    }

    @Override
    public QualityLevel getQualityLevel(final int index, final QualityLevel qualityLevel) {
        try {
            final Pair<Integer, StreamIndex> pair = this.mPeriodView.lookupManifestIndexAndStream(index);
            return pair.second.getQualityLevel(pair.first, qualityLevel);
        } catch (final IndexOutOfBoundsException e) {
            return this.mDashStreamIndices.get(FIRST_PERIOD_INDEX).getQualityLevel(index, qualityLevel);
        }
    }

    @Override
    public QualityLevel getQualityLevelLessThanEqual(final int index, final int qualityIndex) {
        // Makes the fallback read of element 0 fail with UnsupportedOperationException rather than
        // an index error when there are no streams.
        checkIfAtLeastOnePeriodHasSubtitleStream();
        try {
            final Pair<Integer, StreamIndex> pair = this.mPeriodView.lookupManifestIndexAndStream(index);
            return pair.second.getQualityLevelLessThanEqual(pair.first, qualityIndex);
        } catch (final IndexOutOfBoundsException e) {
            return this.mDashStreamIndices.get(FIRST_PERIOD_INDEX).getQualityLevelLessThanEqual(index, qualityIndex);
        }
    }

    @Override
    public QualityLevel getQualityLevelGreaterThanEqual(final int index, final int qualityIndex) {
        checkIfAtLeastOnePeriodHasSubtitleStream();
        try {
            final Pair<Integer, StreamIndex> pair = this.mPeriodView.lookupManifestIndexAndStream(index);
            return pair.second.getQualityLevelGreaterThanEqual(pair.first, qualityIndex);
        } catch (final IndexOutOfBoundsException e) {
            return this.mDashStreamIndices.get(FIRST_PERIOD_INDEX).getQualityLevelGreaterThanEqual(index, qualityIndex);
        }
    }

    @Override
    public QualityLevel getClosestQualityLevel(final int index, final int bitrate) {
        checkIfAtLeastOnePeriodHasSubtitleStream();
        try {
            final Pair<Integer, StreamIndex> pair = this.mPeriodView.lookupManifestIndexAndStream(index);
            return pair.second.getClosestQualityLevel(pair.first, bitrate);
        } catch (final IndexOutOfBoundsException e) {
            return this.mDashStreamIndices.get(FIRST_PERIOD_INDEX).getClosestQualityLevel(index, bitrate);
        }
    }

    @Override
    public VideoQualityLevel getClosestQualityLevelWithResolutionCap(
            final int index, final int bitrate, @Nonnull final VideoResolution resolution
    ) {
        checkIfAtLeastOnePeriodHasSubtitleStream();
        try {
            final Pair<Integer, StreamIndex> pair = this.mPeriodView.lookupManifestIndexAndStream(index);
            return pair.second.getClosestQualityLevelWithResolutionCap(pair.first, bitrate, resolution);
        } catch (final IndexOutOfBoundsException e) {
            return this.mDashStreamIndices.get(FIRST_PERIOD_INDEX).getClosestQualityLevelWithResolutionCap(index, bitrate, resolution);
        }
    }

    @Override
    public long getChunkTimeInNanos(final int index) {
        // No fallback here: an index outside the period view propagates IndexOutOfBoundsException
        // to the caller.
        final Pair<Integer, StreamIndex> pair = this.mPeriodView.lookupManifestIndexAndStream(index);
        return pair.second.getChunkTimeInNanos(pair.first);
    }

    @Override
    public long getChunkTimeOffsetInNanos(final int index) {
        final Pair<Integer, StreamIndex> pair = this.mPeriodView.lookupManifestIndexAndStream(index);
        return pair.second.getChunkTimeOffsetInNanos(pair.first);
    }

    @Override
    public int getChunkIndexFromNanos(final long timeInNanos) {
        try {
            // Times after the view's end map to one past the latest virtual index. For example, a
            // latest index of 41 gives 42, which callers can treat as not yet available.
            return this.mPeriodView.lookupVirtualIndex(timeInNanos);
        } catch (IndexOutOfBoundsException e) {
            return this.mPeriodView.getLatestVirtualIndex() + 1;
        }
    }

    @Override
    public long getChunksDurationInNanos(final int startIndex, final int endIndex) {
        // Each end is looked up on its own, so the range may span periods.
        final Pair<Integer, StreamIndex> pair = this.mPeriodView.lookupManifestIndexAndStream(startIndex);
        final long startTime = pair.second.getChunkTimeInNanos(pair.first);
        final Pair<Integer, StreamIndex> endPair = this.mPeriodView.lookupManifestIndexAndStream(endIndex);
        final long endTime = endPair.second.getChunkTimeInNanos(endPair.first);

        // The result is the start of endIndex minus the start of startIndex, so endIndex's own
        // duration is excluded. With chunk 3 at 6 s and chunk 5 at 10 s, the result is 4 s in
        // nanoseconds.
        return endTime - startTime;
    }

    @Override
    public long getChunkDurationInNanos(final int index) {
        final Pair<Integer, StreamIndex> pair = this.mPeriodView.lookupManifestIndexAndStream(index);
        return pair.second.getChunkDurationInNanos(pair.first);
    }

    @Override
    public boolean isLastPlayableChunk(final int index) {
        // A dynamic manifest never reports a last playable chunk; a static one ends at the view's
        // latest virtual index.
        return !this.mIsDynamic && this.mPeriodView.getLatestVirtualIndex() == index;
    }

    @Override
    public boolean isLastDownloadableChunk(final int index) {
        if (this.mIsDynamic) {
            // For dynamic manifests the chunk is last when the next index is not in the period view
            try {
                this.mPeriodView.lookupManifestIndexAndStream(index + 1);
                return false;
            } catch (final IndexOutOfBoundsException e) {
                return true;
            }
        } else {
            // For static manifests the last downloadable chunk and the last playable chunk are the
            // same.
            return this.isLastPlayableChunk(index);
        }
    }

    @Override
    public long getChunkTimestamp(final int index) {
        final Pair<Integer, StreamIndex> pair = this.mPeriodView.lookupManifestIndexAndStream(index);
        return pair.second.getChunkTimestamp(pair.first);
    }

    @Override
    public String getInitUrl(final String baseUrl, final QualityLevel qualityLevel, final int index) {
        final Pair<Integer, StreamIndex> pair = this.mPeriodView.lookupManifestIndexAndStream(index);
        return pair.second.getInitUrl(baseUrl, qualityLevel, pair.first);
    }

    @Override
    @Nullable
    public String getUrl(final String baseUrl, final QualityLevel qualityLevel, final int index) {
        final Pair<Integer, StreamIndex> pair = this.mPeriodView.lookupManifestIndexAndStream(index);
        return pair.second.getUrl(baseUrl, qualityLevel, pair.first);
    }

    @Override
    @Nonnull
    public Map<String, String> getInitHeaders(@Nonnull final QualityLevel qualityLevel) {
        // Init headers come from the first stored stream whatever period the caller is in.
        checkIfAtLeastOnePeriodHasSubtitleStream();
        return this.mDashStreamIndices.get(FIRST_PERIOD_INDEX).getInitHeaders(qualityLevel);
    }

    @Override
    @Nonnull
    public Map<String, String> getHeaders(@Nonnull final QualityLevel qualityLevel, final int index) {
        // Always empty, whatever the quality or index.
        return Collections.emptyMap(); 
    }

    @Override
    public long getExpectedInitChunkSizeInBytes(final QualityLevel qualityLevel) {
        // There is no emptiness check, so with no streams get(0) throws IndexOutOfBoundsException.
        return this.mDashStreamIndices.get(FIRST_PERIOD_INDEX).getExpectedInitChunkSizeInBytes(qualityLevel);
    }

    @Override
    public long getExpectedChunkSizeInBytes(final QualityLevel qualityLevel, final int index) {
        final Pair<Integer, StreamIndex> pair = this.mPeriodView.lookupManifestIndexAndStream(index);
        return pair.second.getExpectedChunkSizeInBytes(qualityLevel, pair.first);
    }

    @Override
    public StreamType getType() {
        return StreamType.SUBTITLES;
    }

    @Override
    public long getStreamDurationInNanos() {
        // Reports the largest TimeSpan, so the stream is never bounded by duration; getNumChunks
        // likewise answers Integer.MAX_VALUE.
        return TimeSpan.MAX_VALUE.getTotalNanoSeconds();
    }

    @Override
    public String getLanguage() {
        // The language comes from the first stored stream; "eng" is returned only when no period
        // has subtitles.
        if (this.mDashStreamIndices.size() > 0) {
            return this.mDashStreamIndices.get(FIRST_PERIOD_INDEX).getLanguage();
        }
        return "eng";
    }

    @Override
    public boolean isOutOfWindow(final int index) {
        try {
            final Pair<Integer, StreamIndex> pair = this.mPeriodView.lookupManifestIndexAndStream(index);
            return pair.second.isOutOfWindow(pair.first);
        } catch (IndexOutOfBoundsException e) {
            // Any index the period view cannot resolve counts as outside the window.
            return true;
        }
    }

    /**
     * Subtitle streams are always reported as 2 channel.
     */
    @Nonnull
    @Override
    public AudioFormat getAudioFormat() {
        return AudioFormat.STEREO;
    }

    @Nonnull
    @Override
    public String getFourCC() {
        // Uses the first stream's FourCC, with a fixed fallback string when no stream was found.
        if (this.mDashStreamIndices.size() > 0) {
            return this.mDashStreamIndices.get(FIRST_PERIOD_INDEX).getFourCC();
        }
        return "sstp";
    }

    @Override
    public void release() {
        // Releases the current streams but leaves them in the list and keeps mPeriodView, so later
        // calls still reach released objects.
        for (final DashStreamIndex index : this.mDashStreamIndices) {
            index.release();
        }
    }

    @Override
    public long getEncodeTimeMillis(final long mediaTimeMillis) {
        // Encode-time mapping is refused for this stream in both directions.
        throw new UnsupportedOperationException("getEncodeTimeMillis is not supported for subtitle streams");
    }

    @Override
    public long getMediaTimeFromEncodeTimeMillis(final long encodeTimeMillis) {
        throw new UnsupportedOperationException("getMediaTimeFromEncodeTimeMillis is not supported for subtitle streams");
    }

    /**
     * Simple utility to avoid undefined behavior where mDashStreamIndices is empty.
     */
    private void checkIfAtLeastOnePeriodHasSubtitleStream() {
        // Guards the methods whose fallback or whole answer reads element 0 of the stream list.
        if (this.mDashStreamIndices.size() == 0) {
            throw new UnsupportedOperationException("There is no subtitle stream in any period!");
        }
    }

    @Override
    public boolean isAudio() {
        // The remaining members answer with fixed values and do not consult the manifest.
        return false;
    }


    @Override
    public boolean isVideo() {
        return false;
    }


    @Override
    public String getAudioTrackId() {
        return "";
    }


    @Nullable
    @Override
    public byte[] getDefaultKeyId() {
        // No default key id is reported, even though mDrmScheme is passed to each DashStreamIndex.
        return null;
    }


    @Override
    public double getDisplayAspectRatio() {
        return 0;
    }


    @Override
    public float getMaxFrameRate() {
        return 0;
    }


    @Override
    public boolean isHdr() {
        return false;
    }


    @Override
    public boolean requiresInitFragments() {
        // Reported as needing no init fragments, though getInitUrl and getInitHeaders still
        // delegate to the per-period streams.
        return false;
    }


    @Override
    public int getNumChunks() {
        // Integer.MAX_VALUE stands for an open-ended chunk count; the real end comes from
        // isLastPlayableChunk and isLastDownloadableChunk.
        return Integer.MAX_VALUE;
    }


    @Override
    public long getStreamEndTimestampNanos() {
        return 0;
    }


    @Override
    public long getStreamHandle() {
        // No single native stream handle exists across periods, so 0 is returned; each
        // DashStreamIndex keeps its own handle.
        return 0;
    }


    @Override
    public long getStreamStartTimestampNanos() {
        // Start and end timestamps are both 0; per-chunk times come from getChunkTimestamp and
        // getChunkTimeInNanos.
        return 0;
    }


}
