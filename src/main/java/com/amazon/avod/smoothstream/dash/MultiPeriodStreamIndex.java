/*
 * Presents every period of a DASH manifest, read through DashManifestJni, as one continuous chunk
 * timeline for a single stream index. The static factory builds the object and calls initialize
 * with an empty PeriodView. initialize settles on a stream identity (type, language, FourCC),
 * finds the stream with that identity in each period, wraps it in a DashStreamIndex and registers
 * that stream's segment range with a PeriodView.Builder. Chunk-level queries ask the PeriodView to
 * turn a virtual chunk index into a pair of period-relative index and per-period stream, then
 * delegate to that stream. Stream-wide properties such as type, HDR and audio format come from the
 * first entry in mDashStreamIndices.
 */
package com.amazon.avod.smoothstream.dash;

import android.support.v4.util.Pair;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.smoothstream.PeriodAwareStreamIndex;
import com.amazon.avod.content.smoothstream.manifest.MultiPeriodStreamIndexSynchronizer;
import com.amazon.avod.content.smoothstream.manifest.PeriodView;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.RefreshableManifestValidator;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.manifest.StreamIndexIdentity;
import com.amazon.avod.content.smoothstream.manifest.StreamType;
import com.amazon.avod.content.smoothstream.manifest.VideoQualityLevel;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.playback.drm.DrmScheme;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Implementation of a StreamIndex that supports multi-period content.
 * Multi-period content is where a manifest defines several different intervals
 * of content. This content is bundled into a single timeline for playback
 * (i.e. the first chunk of the second period's content comes exactly after the
 * last chunk of the first period). Anytime components in the media pipeline ask
 * for information for a specific chunk, the chunk index is mapped out to the
 * correct period and relative chunk of the manifest that the index represents.
 */
class MultiPeriodStreamIndex implements PeriodAwareStreamIndex {

    /** Index of the first Period of content in the manifest. */
    private static final int FIRST_PERIOD_INDEX = 0;

    /** Index of the first video rendition file of content. */
    private static final int FIRST_REPRESENTATION_INDEX = 0;

    /** StreamIndex objects from each different manifest period. */
    private final List<DashStreamIndex> mDashStreamIndices = Lists.newLinkedList();

    /** Wraps the JNI code to read the manifest. */
    private final DashManifestJni mManifestJni;

    /** Handle to the manifest. */
    private final long mManifestHandle;

    /** The original index we are looking for in the manifest. */
    private final int mRequestedStreamIndex;

    /** If true, this is for dynamic content. If false, it's VOD. */
    private final boolean mIsDynamic;

    /** Time scale of the all periods of this manifest. */
    private final long mManifestTimescale;

    /** Drm scheme used for this manifest. */
    private final DrmScheme mDrmScheme;

    /** Default audio language to use for Multi-Period content. */
    private final String mDefaultAudioLanguage;

    /** FourCC of the stream index identity chosen for playback. */
    private String mFourCC;

    /** Handle for the stream object of the first period. */
    private long mFirstPeriodHandle;

    /** Period view of the entirety of the content, allowing virtual->physical chunk translation. */
    private PeriodView mPeriodView;

    /** The requested stream index, adjusted if it is missing from the first period. */
    private int mAdjustedStreamIndex;

    /**
     * Aspect ratio of the matched stream, overwritten for each period in initialize, so after a
     * build it holds the value read for the last period.
     */
    private double mDisplayAspectRatio;

    /** The maximum frame rate of all of the periods.*/
    private float mMaxFrameRate;

    /**
     * Only stores arguments and reads config; no manifest data is read until initialize runs, so
     * instances must come from createMultiPeriodDashIndex, which performs both steps.
     */
    private MultiPeriodStreamIndex(@Nonnull final DashManifestJni manifestJni,
                                   final long manifestHandle,
                                   final int streamIndex,
                                   final boolean isDynamic,
                                   final long manifestTimescale,
                                   @Nonnull final DrmScheme drmScheme) {
        mManifestJni = Preconditions.checkNotNull(manifestJni, "manifestJni");
        mManifestHandle = manifestHandle;
        mRequestedStreamIndex = streamIndex;
        mIsDynamic = isDynamic;
        mManifestTimescale = manifestTimescale;
        mDrmScheme = Preconditions.checkNotNull(drmScheme, "drmScheme");
        // Read once here; every later rebuild through applyPeriodView reuses this same language
        // when the requested index is absent from the first period.
        mDefaultAudioLanguage = SmoothStreamingPlaybackConfig.INSTANCE.getDefaultAudioLanguageForMultiPeriod();
    }

    /**
     * Rebuilds mDashStreamIndices and mPeriodView against the given view; callers must clear
     * mDashStreamIndices first, since entries are only appended. The identity is resolved before
     * any period is scanned, because each period is matched against it rather than against a
     * position. A period with no matching stream aborts the whole build with MALFORMED_MANIFEST.
     */
    private void initialize(@Nonnull final PeriodView periodView) throws ContentException {
        final MultiPeriodStreamIndexSynchronizer streamIndexIdentityCache = periodView.getStreamIndexSynchronizer();
        final StreamIndexIdentity streamIndexIdentity;

        // May differ from the requested index or be -1 when the requested index is missing from
        // the first period; it is used only for the first-period read below, while the cache stays
        // keyed by the requested index.
        mAdjustedStreamIndex = getAdjustedIndexIfMissingAudio(mRequestedStreamIndex, mManifestJni, mManifestHandle, mDefaultAudioLanguage);

        // If we don't recognize the requested stream index, we should look for it in the current period.
        // Otherwise, we should build a consistent stream index in other periods.
        if (!streamIndexIdentityCache.containsIndex(mRequestedStreamIndex)) {
            // Get requested stream index from period of the index we are asking for.
            long audioStreamHandle = mManifestJni.getAvailableStream(mManifestHandle, FIRST_PERIOD_INDEX, mAdjustedStreamIndex);
            // Only the first representation's FourCC goes into the identity, and the per-period
            // scan below also reads each stream's first representation, so the two sides compare
            // like with like.
            final long streamLevelHandle = mManifestJni.getStreamQualityLevel(audioStreamHandle, FIRST_REPRESENTATION_INDEX);
            mFourCC = mManifestJni.getQualityLevelFourCC(streamLevelHandle);
            final StreamType streamType = mManifestJni.getStreamIndexType(audioStreamHandle);
            final String language = mManifestJni.getStreamLanguage(audioStreamHandle);
            streamIndexIdentity = new StreamIndexIdentity(streamType, language, mFourCC);
            // Caching under the requested index makes later builds for the same index, such as
            // after applyPeriodView, take the else branch and reuse this identity instead of
            // reading the first period again.
            streamIndexIdentityCache.putIdentityAtIndex(streamIndexIdentity, mRequestedStreamIndex);
        } else {
            // The synchronizer already knows this index, so the cached identity and its FourCC are
            // reused and the first period is not consulted.
            streamIndexIdentity = streamIndexIdentityCache.getStreamIndexId(mRequestedStreamIndex);
            mFourCC = streamIndexIdentity.getFourCC();
        }

        // The period count is checked before the builder is created, so a zero or negative count
        // fails before any per-period index is made.
        int numPeriods = mManifestJni.getPeriodCount(mManifestHandle);
        if (numPeriods < 1) {
            throw new ContentException(ContentException.ContentError.MALFORMED_MANIFEST, "period count can't be zero or negative");
        }

        // The builder is seeded with the passed view, which is empty on first creation and the
        // applied view on rebuild.
        PeriodView.Builder periodViewBuilder =
                new PeriodView.Builder(RefreshableManifestValidator.RefreshableManifestValidatorConfig.getInstance(), periodView);

        // Iterate through each manifest period.
        for (int periodIndex = 0; periodIndex < numPeriods; periodIndex++) {
            // The period handle is passed on to DashStreamIndex.createDashIndex together with the
            // stream handle found below.
            final long periodHandle = mManifestJni.getPeriodHandle(mManifestHandle, periodIndex);
            String periodId = mManifestJni.getPeriodIdString(periodHandle);

            // Inconsistent manifests may have a different index location for matching streams.
            // Find the location of the same stream index from the previous period as best as possible.
            int newIndex = -1;
            // Positions may differ between periods, so every stream of the period is scanned
            // instead of reusing the first period's index.
            final int availableManifestIndices = mManifestJni.getAvailableStreamCount(mManifestHandle, periodIndex);

            // The loop never breaks, so when several streams match, the last one wins; for
            // example, if streams 1 and 3 both match, newIndex ends as 3.
            for (int i = 0; i < availableManifestIndices; i++) {
                long streamHandle = mManifestJni.getAvailableStream(mManifestHandle, periodIndex, i);
                final long streamLevelHandle = mManifestJni.getStreamQualityLevel(streamHandle, FIRST_REPRESENTATION_INDEX);

                final StreamType streamType = mManifestJni.getStreamIndexType(streamHandle);
                final String language = mManifestJni.getStreamLanguage(streamHandle);
                final String fourCC = mManifestJni.getQualityLevelFourCC(streamLevelHandle);

                // Stream types are compared by identity, and Objects.equal treats two null
                // languages or two null FourCCs as equal.
                if (streamType == streamIndexIdentity.getStreamType()
                        && Objects.equal(language, streamIndexIdentity.getLanguage())
                        && Objects.equal(fourCC, streamIndexIdentity.getFourCC())) {
                    newIndex = i;
                }
            }

            // newIndex keeps -1 only when no stream in this period matched the identity.
            if (newIndex < 0) {
                throw new ContentException(ContentException.ContentError.MALFORMED_MANIFEST, String.format("Period: %s stream index not found for %s",
                        periodId, streamIndexIdentity));
            }

            // Create a new stream index for the same stream index, but a different period.
            long streamHandle = mManifestJni.getAvailableStream(mManifestHandle, periodIndex, newIndex);
            // Read before the handle check, so this period's value replaces the previous one even
            // when the handle turns out invalid.
            mDisplayAspectRatio = mManifestJni.getStreamDisplayAspectRatio(streamHandle);
            // A period whose handle is invalid adds no DashStreamIndex and no period to the
            // builder; it is skipped silently.
            if (streamHandle != DashManifestJni.INVALID_HANDLE_VALUE) {
                // use the handles for the DashStreamIndex
                final DashStreamIndex periodStreamIndex = DashStreamIndex
                        .createDashIndex(mManifestJni, mManifestHandle, periodHandle, streamHandle, newIndex,
                                mIsDynamic, mManifestTimescale, mDrmScheme);

                // Running maximum across periods; the field starts at 0 and is never reset, so
                // after applyPeriodView it also covers periods from earlier builds.
                mMaxFrameRate = Math.max(mMaxFrameRate, periodStreamIndex.getMaxFrameRate());

                // Add the new StreamIndex so we can build the appropriate PeriodView.
                mDashStreamIndices.add(periodStreamIndex);

                // The period's own first and last segment indexes let the PeriodView place it on
                // the virtual timeline and map virtual chunks back to period-relative ones.
                final int firstChunkIndex = periodStreamIndex.getFirstSegmentIndex();
                final int lastChunkIndex = periodStreamIndex.getLastSegmentIndex();
                // A null period id is replaced with an empty string before it reaches the builder.
                if (periodId == null) {
                    periodId = "";
                }

                // Periods are added in manifest order, which sets their order on the virtual
                // timeline.
                periodViewBuilder.withPeriod(periodId, firstChunkIndex, lastChunkIndex, periodStreamIndex);
            }
        }

        // The built view replaces the old one only after every period has been processed.
        mPeriodView = periodViewBuilder.build();

        // Taken from the first period that produced an index; if no period did, get(0) throws
        // IndexOutOfBoundsException.
        mFirstPeriodHandle = mDashStreamIndices.get(0).getStreamHandle();
    }

    /**
     * If the requested stream index is missing from the first period, looks for the audio stream
     * in the first period matching the default audio language.
     *
     * @return the requested index if present, otherwise the matching audio index or -1.
     */
    private int getAdjustedIndexIfMissingAudio(int streamIndex, DashManifestJni manifestJni, long manifestHandle, String defaultAudioLanguage) {
        // A quick probe at the requested position in period 0; a valid handle means the index is
        // kept unchanged.
        long streamHandle = manifestJni.getAvailableStream(manifestHandle, FIRST_PERIOD_INDEX, streamIndex);

        if (streamHandle == DashManifestJni.INVALID_HANDLE_VALUE) { // means that we can't find the index.
            // Reset to -1, so when no audio stream matches the default language the caller
            // receives -1.
            streamIndex = -1;
            // Scans every stream of the first period, without breaking, so the last matching audio
            // stream is chosen.
            final int numStreams = manifestJni.getAvailableStreamCount(manifestHandle, FIRST_PERIOD_INDEX);
            for (int i = 0; i < numStreams; i++) {
                streamHandle = manifestJni.getAvailableStream(manifestHandle, FIRST_PERIOD_INDEX, i);
                StreamType streamType = manifestJni.getStreamIndexType(streamHandle);
                String language = manifestJni.getStreamLanguage(streamHandle);

                // The type is compared by its string form against "AUDIO", and String.valueOf
                // turns a null language into the text "null" before the case-insensitive
                // comparison.
                if ("AUDIO".equalsIgnoreCase(String.valueOf(streamType))
                        && (defaultAudioLanguage.equalsIgnoreCase(String.valueOf(language)))) {
                    streamIndex = i;
                }
            }
        }
        return streamIndex;
    }

    /**
     * @return A MultiPeriodStreamIndex initialized with PeriodView.createEmptyPeriod().
     */
    static MultiPeriodStreamIndex createMultiPeriodDashIndex(@Nonnull final DashManifestJni manifestJni,
                                                             final long manifestHandle,
                                                             final int streamIndex,
                                                             final boolean isDynamic,
                                                             final long manifestTimescale,
                                                             @Nonnull final DrmScheme drmScheme)
            throws ContentException {
        // Construction and initialization are kept together here so no caller sees an instance
        // with an empty index list or a null view.
        MultiPeriodStreamIndex multiPeriodStreamIndex =
                new MultiPeriodStreamIndex(manifestJni, manifestHandle, streamIndex, isDynamic, manifestTimescale, drmScheme);
        multiPeriodStreamIndex.initialize(PeriodView.createEmptyPeriod());
        return multiPeriodStreamIndex;
    }

    /**
     * Copies the current per-period indices, clears the live list, rebuilds against the new view,
     * and only then releases the old indices, so they stay unreleased for the whole rebuild.
     */
    @Override
    public void applyPeriodView(@Nonnull final PeriodView periodView) throws ContentException {
        Preconditions.checkNotNull(periodView, "periodView");
        final List<DashStreamIndex> previousIndices = Lists.newArrayList(mDashStreamIndices);
        mDashStreamIndices.clear();
        initialize(periodView);
        for (DashStreamIndex dashStreamIndex : previousIndices) {
            dashStreamIndex.release();
        }
    }

    @Nonnull
    @Override
    public PeriodView getPeriodView() {
        // Fails with a NullPointerException if initialize has never completed.
        Preconditions.checkNotNull(mPeriodView, "mPeriodView");
        return mPeriodView;
    }

    @Override
    public int getIndex() {
        // Returns the index originally requested, not the adjusted one used for the first-period
        // lookup.
        return mRequestedStreamIndex;
    }

    @Override
    public boolean isAudio() {
        // Answered from the first period's index only; every period was matched on the same stream
        // type, so the answer holds for all of them.
        return mDashStreamIndices.get(0).isAudio();
    }

    @Override
    public boolean isVideo() {
        return mDashStreamIndices.get(0).isVideo();
    }

    @Override
    public QualityLevel[] getSortedQualityLevels(final int chunkIndex) {
        try {
            final Pair<Integer, StreamIndex> periodInfo = mPeriodView.lookupManifestIndexAndStream(chunkIndex);
            return periodInfo.second.getSortedQualityLevels(periodInfo.first);
        } catch (IndexOutOfBoundsException e) {
            final DashStreamIndex dashStreamIndex = mDashStreamIndices.get(0);
            return dashStreamIndex.getSortedQualityLevels(chunkIndex);
        }
    }

    @Override
    public QualityLevel getQualityLevel(final int chunkIndex, final int peakBitrate) {
        try {
            final Pair<Integer, StreamIndex> periodInfo = mPeriodView.lookupManifestIndexAndStream(chunkIndex);
            return periodInfo.second.getQualityLevel(periodInfo.first, peakBitrate);
        } catch (IndexOutOfBoundsException e) {
            final DashStreamIndex dashStreamIndex = mDashStreamIndices.get(0);
            return dashStreamIndex.getQualityLevel(chunkIndex, peakBitrate);
        }
    }

    @Override
    public QualityLevel getQualityLevel(final int chunkIndex, final QualityLevel qualityLevel) {
        try {
            final Pair<Integer, StreamIndex> periodInfo = mPeriodView.lookupManifestIndexAndStream(chunkIndex);
            return periodInfo.second.getQualityLevel(periodInfo.first, qualityLevel);
        } catch (IndexOutOfBoundsException e) {
            final DashStreamIndex dashStreamIndex = mDashStreamIndices.get(0);
            return dashStreamIndex.getQualityLevel(chunkIndex, qualityLevel);
        }
    }

    @Override
    public QualityLevel getQualityLevelLessThanEqual(final int chunkIndex, final int bandwidth) {
        try {
            final Pair<Integer, StreamIndex> periodInfo = mPeriodView.lookupManifestIndexAndStream(chunkIndex);
            return periodInfo.second.getQualityLevelLessThanEqual(periodInfo.first, bandwidth);
        } catch (IndexOutOfBoundsException e) {
            final DashStreamIndex dashStreamIndex = mDashStreamIndices.get(0);
            return dashStreamIndex.getQualityLevelLessThanEqual(chunkIndex, bandwidth);
        }
    }

    @Override
    public QualityLevel getQualityLevelGreaterThanEqual(final int chunkIndex, final int bandwidth) {
        try {
            final Pair<Integer, StreamIndex> periodInfo = mPeriodView.lookupManifestIndexAndStream(chunkIndex);
            return periodInfo.second.getQualityLevelGreaterThanEqual(periodInfo.first, bandwidth);
        } catch (IndexOutOfBoundsException e) {
            final DashStreamIndex dashStreamIndex = mDashStreamIndices.get(0);
            return dashStreamIndex.getQualityLevelGreaterThanEqual(chunkIndex, bandwidth);
        }
    }

    @Override
    public QualityLevel getClosestQualityLevel(final int chunkIndex, final int bandwidth) {
        try {
            final Pair<Integer, StreamIndex> periodInfo = mPeriodView.lookupManifestIndexAndStream(chunkIndex);
            return periodInfo.second.getClosestQualityLevel(periodInfo.first, bandwidth);
        } catch (IndexOutOfBoundsException e) {
            final DashStreamIndex dashStreamIndex = mDashStreamIndices.get(0);
            return dashStreamIndex.getClosestQualityLevel(chunkIndex, bandwidth);
        }
    }

    @Override
    public VideoQualityLevel getClosestQualityLevelWithResolutionCap(final int chunkIndex,
                                                                     final int bandwidth,
                                                                     @Nonnull final VideoResolution vr) {
        try {
            final Pair<Integer, StreamIndex> periodInfo = mPeriodView.lookupManifestIndexAndStream(chunkIndex);
            return periodInfo.second.getClosestQualityLevelWithResolutionCap(periodInfo.first, bandwidth, vr);
        } catch (IndexOutOfBoundsException e) {
            final DashStreamIndex dashStreamIndex = mDashStreamIndices.get(0);
            return dashStreamIndex.getClosestQualityLevelWithResolutionCap(chunkIndex, bandwidth, vr);
        }
    }

    @Override
    public long getChunkTimeInNanos(final int chunkIndex) {
        final Pair<Integer, StreamIndex> periodInfo = mPeriodView.lookupManifestIndexAndStream(chunkIndex);
        return periodInfo.second.getChunkTimeInNanos(periodInfo.first);
    }

    @Override
    public long getChunkTimeOffsetInNanos(final int chunkIndex) {
        final Pair<Integer, StreamIndex> periodInfo = mPeriodView.lookupManifestIndexAndStream(chunkIndex);
        return periodInfo.second.getChunkTimeOffsetInNanos(periodInfo.first);
    }

    @Override
    public int getChunkIndexFromNanos(final long timeNanos) {
        // The PeriodView performs the time-to-virtual-chunk mapping across period boundaries.
        return mPeriodView.lookupVirtualIndex(timeNanos);
    }

    @Override
    public long getChunksDurationInNanos(final int startChunkIndex, final int endChunkIndex) {
        final Pair<Integer, StreamIndex> startPeriodInfo = mPeriodView.lookupManifestIndexAndStream(startChunkIndex);
        long startTimeNs = startPeriodInfo.second.getChunkTimeInNanos(startPeriodInfo.first);

        final Pair<Integer, StreamIndex> endPeriodInfo = mPeriodView.lookupManifestIndexAndStream(endChunkIndex);
        long endTimeNs = endPeriodInfo.second.getChunkTimeInNanos(endPeriodInfo.first);
        return endTimeNs - startTimeNs;
    }

    @Override
    public long getChunkDurationInNanos(final int chunkIndex) {
        final Pair<Integer, StreamIndex> periodInfo = mPeriodView.lookupManifestIndexAndStream(chunkIndex);
        return periodInfo.second.getChunkDurationInNanos(periodInfo.first);
    }

    @Override
    public boolean isLastPlayableChunk(final int chunkIndex) {
        // Dynamic content has no last playable chunk; for VOD it is the latest virtual index.
        return !mIsDynamic && (mPeriodView.getLatestVirtualIndex() == chunkIndex);
    }

    @Override
    public boolean isLastDownloadableChunk(final int chunkIndex) {
        if (mIsDynamic) {
            try {
                mPeriodView.lookupManifestIndexAndStream(chunkIndex + 1);
                return false;
            } catch (IndexOutOfBoundsException e) {
                return true;
            }
        } else {
            return isLastPlayableChunk(chunkIndex);
        }
    }

    @Override
    public int getNumChunks() {
        if (mIsDynamic) {
            return Integer.MAX_VALUE;
        }

        int numChunks = 0;

        for (final DashStreamIndex streamIndex : mDashStreamIndices) {
            numChunks += streamIndex.getNumChunks();
        }

        return numChunks;
    }

    /**
     * Calculate the timestamp of a single chunk, using the PeriodView to resolve the period it belongs to.
     */
    @Override
    public long getChunkTimestamp(int chunkIndex) {
        // Lookup failures propagate; there is no first-period fallback.
        final Pair<Integer, StreamIndex> periodInfo = mPeriodView.lookupManifestIndexAndStream(chunkIndex);
        return periodInfo.second.getChunkTimestamp(periodInfo.first);
    }

    @Override
    public boolean requiresInitFragments() {
        for (DashStreamIndex dashStreamIndex : mDashStreamIndices) {
            if (dashStreamIndex.requiresInitFragments()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getInitUrl(String baseUrl, QualityLevel qualityLevel, int chunkIndex) {
        final Pair<Integer, StreamIndex> periodInfo = mPeriodView.lookupManifestIndexAndStream(chunkIndex);
        return periodInfo.second.getInitUrl(baseUrl, qualityLevel, periodInfo.first);
    }

    @Nullable
    @Override
    public String getUrl(String baseUrl, QualityLevel qualityLevel, int chunkIndex) {
        // The owning period builds the URL from its period-relative chunk index; a failed lookup
        // propagates.
        final Pair<Integer, StreamIndex> periodInfo = mPeriodView.lookupManifestIndexAndStream(chunkIndex);
        return periodInfo.second.getUrl(baseUrl, qualityLevel, periodInfo.first);
    }

    @Nonnull
    @Override
    public Map<String, String> getInitHeaders(@Nonnull final QualityLevel qualityLevel) {
        final DashStreamIndex dashStreamIndex = mDashStreamIndices.get(0);
        return dashStreamIndex.getInitHeaders(qualityLevel);
    }

    @Nonnull
    @Override
    public Map<String, String> getHeaders(@Nonnull final QualityLevel qualityLevel, final int index) {
        if (mIsDynamic) {
            return Collections.emptyMap();  // Dynamic content uses default headers
        }

        final Pair<Integer, StreamIndex> periodInfo = mPeriodView.lookupManifestIndexAndStream(index);
        return periodInfo.second.getHeaders(qualityLevel, periodInfo.first);
    }

    @Override
    public long getExpectedInitChunkSizeInBytes(final QualityLevel qualityLevel) {
        final DashStreamIndex dashStreamIndex = mDashStreamIndices.get(0);
        return dashStreamIndex.getExpectedInitChunkSizeInBytes(qualityLevel);
    }

    @Override
    public long getExpectedChunkSizeInBytes(final QualityLevel qualityLevel, final int index) {
        final Pair<Integer, StreamIndex> periodInfo = mPeriodView.lookupManifestIndexAndStream(index);
        return periodInfo.second.getExpectedChunkSizeInBytes(qualityLevel, periodInfo.first);
    }

    @Override
    public StreamType getType() {
        final DashStreamIndex dashStreamIndex = mDashStreamIndices.get(0);
        return dashStreamIndex.getType();
    }

    @Override
    public long getStreamDurationInNanos() {
        if (mIsDynamic) {
            return TimeSpan.MAX_VALUE.getTotalNanoSeconds();
        }
        return getStreamEndTimestampNanos() - getStreamStartTimestampNanos();
    }

    @Override
    public String getLanguage() {
        boolean streamIndexFound = false;
        long streamHandle = 0;
        for (int periodIndex = 0; periodIndex < mManifestJni.getPeriodCount(mManifestHandle); periodIndex++) {
            streamHandle = mManifestJni.getAvailableStream(mManifestHandle, periodIndex, mRequestedStreamIndex);
            if (streamHandle != DashManifestJni.INVALID_HANDLE_VALUE) {
                streamIndexFound = true;
                break;
            }
        }
        Preconditions.checkArgument(streamIndexFound, "no language found");

        return mManifestJni.getStreamLanguage(streamHandle);
    }

    @Override
    public String getAudioTrackId() {
        return mManifestJni.getStreamAudioTrackId(mFirstPeriodHandle);
    }

    @Override
    public long getStreamHandle() {
        return mFirstPeriodHandle;
    }

    @Override
    public boolean isOutOfWindow(final int chunkIndex) {
        try {
            final Pair<Integer, StreamIndex> periodInfo = mPeriodView.lookupManifestIndexAndStream(chunkIndex);
            return periodInfo.second.isOutOfWindow(periodInfo.first);
        } catch (IndexOutOfBoundsException e) {
            return true;
        }
    }

    @Override
    public double getDisplayAspectRatio() {
        return mDisplayAspectRatio;
    }

    @Override
    public boolean isHdr() {
        return mDashStreamIndices.get(0).isHdr();
    }

    @Nonnull
    @Override
    public AudioFormat getAudioFormat() {
        return mDashStreamIndices.get(0).getAudioFormat();
    }

    @Nonnull
    @Override
    public String getFourCC() {
        return mFourCC;
    }

    @Nullable
    @Override
    public byte[] getDefaultKeyId() {
        byte[] defaultKeyId = null;
        for (final DashStreamIndex dashStreamIndex : mDashStreamIndices) {
            defaultKeyId = dashStreamIndex.getDefaultKeyId();
            if (defaultKeyId != null) {
                break;
            }
        }
        return defaultKeyId;
    }

    @Override
    public void release() {
        for (DashStreamIndex dashStreamIndex : mDashStreamIndices) {
            dashStreamIndex.release();
        }
    }

    @Override
    public long getStreamEndTimestampNanos() {
        final int lastVirtualIndex = mPeriodView.getLatestVirtualIndex();
        return getChunkTimeInNanos(lastVirtualIndex) + getChunkDurationInNanos(lastVirtualIndex);
    }

    @Override
    public long getStreamStartTimestampNanos() {
        return mDashStreamIndices.get(0).getStreamStartTimestampNanos();
    }

    @Override
    public long getEncodeTimeMillis(long mediaTimeMs) {
        return mPeriodView.convertMediaTimeToEncodeTimeMillis(mediaTimeMs);
    }

    @Override
    public long getMediaTimeFromEncodeTimeMillis(long encodeTimeMs) {
        return mPeriodView.convertEncodeTimeToMediaTimeMillis(encodeTimeMs);
    }

    @Override
    public float getMaxFrameRate() {
        return mMaxFrameRate;
    }

}
