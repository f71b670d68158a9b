/*
 * Wraps one DASH adaptation set, reached through native handles on a DashManifestJni, as a
 * StreamIndex for the player. Setup has two stages: the private constructor reads fixed per-stream
 * values, then createDashIndex runs initializeIndex, which builds the quality level arrays, chunk
 * count, start segment number, durations handle and default key id. Timing, size and header
 * queries then branch on whether the stream is segment-list or segment-template based, calling
 * native methods or DashManifestUtil with the manifest timescale. Several queries check
 * mManifestAvailable, which release clears, and URLs are stitched from a segment base URL, an
 * optional representation or manifest base URL and a fragment path.
 */
package com.amazon.avod.smoothstream.dash;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.smoothstream.manifest.AudioQualityLevel;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.manifest.StreamType;
import com.amazon.avod.content.smoothstream.manifest.VideoQualityLevel;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.AudioStreamType;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.smoothstream.DashManifestUtil;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.BaseEncoding;
import com.google.common.primitives.Ints;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Dash implementation for stream indices
 */
public class DashStreamIndex implements StreamIndex {

    /**
     * Position of the representation whose values stand for the whole stream: fourCC, start
     * segment number, codec data and protection checks all read representation 0.
     */
    private static final int FIRST_REPRESENTATION_INDEX = 0;

    /**
     * Language and audio track id are read once at the end of initializeIndex and returned as
     * stored.
     */
    private String mLanguage;
    private String mAudioTrackId;

    /**
     * Quality levels in manifest representation order; index lookups and every DashManifestUtil
     * bitrate search use this array, so returned indices refer to this order.
     */
    private DashQualityLevel[] mQualityLevels;
    /**
     * Holds the same objects as mQualityLevels, sorted ascending by bitrate;
     * getSortedQualityLevels hands out this array itself, not a copy.
     */
    private DashQualityLevel[] mSortedQualityLevels;

    /**
     * Highest frame rate over all quality levels; it starts at 0, so a stream with no levels
     * reports 0.
     */
    private float mMaxFrameRate;

    /**
     * Result of areInitFragmentsRequired, computed once at the end of initializeIndex.
     */
    private boolean mRequiresInitFragments;

    /** The StreamType of the index */
    private StreamType mType;
    /** Number of playable chunks */
    private int mChunkCount;
    /** First segment number */
    private int mStartSegmentIndex;

    /**
     * Native segment durations handle; list-based timing reads through it, and initializeIndex
     * rejects a list-based stream whose handle is INVALID_HANDLE_VALUE.
     */
    private long mDurationsHandle;
    /**
     * Default key id as raw bytes decoded from the manifest's hex string, or null when the
     * manifest gives none.
     */
    private byte[] mDefaultKeyId;

    /** Whether the stream index is still valid. */
    private volatile boolean mManifestAvailable = true;

    /**
     * Native accessor that receives every handle below; all manifest data is read through it.
     */
    private final DashManifestJni mManifestJni;
    /**
     * Manifest, period and adaptation set handles are fixed at construction and passed back to
     * native calls on each query.
     */
    private final long mManifestHandle;
    private final long mPeriodHandle;
    private final long mAdaptationSetHandle;
    /** The index of the stream */
    private final int mIndex;
    /** Whether the stream is live */
    private final boolean mIsDynamiciDash;
    /** The timescale of the parent manifest */
    private final long mManifestTimescale;
    /**
     * Scheme used to pick which protection header areInitFragmentsRequired looks up.
     */
    private final DrmScheme mDrmScheme;
    /** The display aspect ratio of the stream */
    private final double mDisplayAspectRatio;
    /** Whether the content is encrypted */
    private final boolean mIsContentEncrypted;
    /** The start time of this period in nano-seconds */
    private final long mPeriodStartTimeNanos;
    /** Base URL taken from the manifest, used when a representation has none. */
    private String mBaseUrlOverride;
    /** The epoch time when this period was encoded in millis. */
    private long mPeriodEncodeTimeEpochMillis;
    /** 4cc of the current stream's qualitylevels */
    private String mFourCC;
    /** Whether current stream is SegmentList based, otherwise SegmentTemplate is used. */
    private boolean mIsSegmentListBased;

    /**
     * First stage of construction: reads only values that need the handles, not mType, so the
     * stream type is unknown until initializeIndex runs.
     */
    private DashStreamIndex(@Nonnull final DashManifestJni manifestJni,
            final long manifestHandle,
            final long periodHandle,
            final long adaptationSetHandle,
            final int index,
            final boolean isDynamicDash,
            final long manifestTimescale,
            @Nonnull final DrmScheme drmScheme) {
        mManifestJni = Preconditions.checkNotNull(manifestJni, "manifestJni");
        mManifestHandle = manifestHandle;
        mPeriodHandle = periodHandle;
        mAdaptationSetHandle = adaptationSetHandle;
        mIndex = index;
        mIsDynamiciDash = isDynamicDash;
        mManifestTimescale = manifestTimescale;
        mDrmScheme = Preconditions.checkNotNull(drmScheme, "drmScheme");
        mDisplayAspectRatio = mManifestJni.getStreamDisplayAspectRatio(mAdaptationSetHandle);
        // The stream's fourCC is taken from its first representation only.
        mFourCC = mManifestJni.getQualityLevelFourCC(
                mManifestJni.getStreamQualityLevel(mAdaptationSetHandle, FIRST_REPRESENTATION_INDEX));
        mIsSegmentListBased = mManifestJni.isSegmentListBased(mAdaptationSetHandle);
        // Only mFourCC is remapped; areInitFragmentsRequired reads the fourCC from native again
        // and sees the unmapped value.
        if (AudioStreamType.ATMOS.getFourCC().equals(mFourCC)) {
            // Atmos streams are reported with the DDP fourCC
            mFourCC = AudioStreamType.DDP.getFourCC();
        }
        // Read from the manifest handle, so this flag is manifest-wide rather than per adaptation
        // set.
        mIsContentEncrypted = mManifestJni.isEncrypted(mManifestHandle);
        mPeriodStartTimeNanos = TimeSpan.nanosecondsFromTimeScale(mManifestJni.getPeriodStartTime(mPeriodHandle), mManifestTimescale);
    }

    /**
     * Static factory method to enforce two-stage initialization.
     *
     * @return The fully initialized DashStreamIndex.
     */
    public static DashStreamIndex createDashIndex(@Nonnull final DashManifestJni manifestJni,
                                       final long manifestHandle,
                                       final long periodHandle,
                                       final long adaptationSetHandle,
                                       final int index,
                                       final boolean isdynamicDash,
                                       final long manifestTimescale,
                                       @Nonnull final DrmScheme drmScheme) throws ContentException {
        DashStreamIndex streamIndex = new DashStreamIndex(manifestJni, manifestHandle, periodHandle,
                                                          adaptationSetHandle, index, isdynamicDash,
                                                          manifestTimescale, drmScheme);
        // Second stage; a ContentException from initializeIndex propagates, so no half-initialized
        // index is returned.
        streamIndex.initializeIndex();
        return streamIndex;
    }

    private void initializeIndex() throws ContentException {
        mBaseUrlOverride = mManifestJni.getBaseUrl(mManifestHandle, mPeriodHandle, mAdaptationSetHandle);
        mPeriodEncodeTimeEpochMillis = mManifestJni.getPeriodEncodeTimeEpochMillis(mPeriodHandle);
        // mType must be set before the loop below, because newTypedQualityLevel picks the level
        // class through isVideo and isAudio.
        mType = mManifestJni.getStreamIndexType(mAdaptationSetHandle);

        final int qualityCount = mManifestJni.getStreamQualityLevelCount(mAdaptationSetHandle);
        mQualityLevels = new DashQualityLevel[qualityCount];
        mSortedQualityLevels = new DashQualityLevel[qualityCount];
        // With a quality count of 0 both arrays stay empty, mMaxFrameRate stays 0, and isHdr and
        // getAudioFormat later fail their checkState.
        for (int i = 0; i < qualityCount; ++i) {
            mQualityLevels[i] = newTypedQualityLevel(i);
            mSortedQualityLevels[i] = mQualityLevels[i];
            mMaxFrameRate = Math.max(mMaxFrameRate, mQualityLevels[i].getFrameRate());
        }

        // Arrays.sort on objects is stable, so levels with equal bitrates keep their manifest
        // order in the sorted array.
        Arrays.sort(mSortedQualityLevels, new Comparator<DashQualityLevel>() {
            @Override
            public int compare(final DashQualityLevel left, final DashQualityLevel right) {
                return Ints.compare(left.getBitrate(), right.getBitrate());
            }
        });

        // If there is segment list, take mChunkCount from segment list, otherwise from template
        if (mIsSegmentListBased) {
            mChunkCount = mManifestJni.getStreamChunkCountFromSegmentList(mAdaptationSetHandle);
        } else {
            mChunkCount = mManifestJni.getStreamChunkCountFromSegmentTemplate(mAdaptationSetHandle);
        }
        // Logs at developer level the chunk count chosen above together with the adaptation set
        // handle.
        DLog.devf("take mChunkCount from segment list when there is one. chunkcount = %d, adaptationset = %d",
                  mChunkCount, mAdaptationSetHandle);

        final long firstRepresentationId =
            mManifestJni.getStreamQualityLevel(mAdaptationSetHandle, FIRST_REPRESENTATION_INDEX);
        // The start number becomes the absolute index of the first segment, used by
        // getFirstSegmentIndex and getLastSegmentIndex.
        mStartSegmentIndex = mManifestJni.getQualityLevelChunkStartNumber(firstRepresentationId);

        mDurationsHandle = mManifestJni.getSegmentDurationsHandle(mAdaptationSetHandle);
        final String defaultKeyId = mManifestJni.getDefaultKeyId(mAdaptationSetHandle);
        // Dashes are removed and letters uppercased because Guava's base16 decodes uppercase
        // digits only; a 36-character dashed id becomes 32 hex digits and so 16 bytes, and non-hex
        // input makes decode throw.
        mDefaultKeyId =
                defaultKeyId == null ? null : BaseEncoding.base16().decode(defaultKeyId.replace("-", "").toUpperCase(Locale.US));

        // A segment list based stream needs a valid segment durations handle
        if (mIsSegmentListBased && mDurationsHandle == DashManifestJni.INVALID_HANDLE_VALUE) {
            throw new ContentException("Bad Dash Manifest - Invalid segment durations handle.");
        }

        mLanguage = mManifestJni.getStreamLanguage(mAdaptationSetHandle);
        mAudioTrackId = mManifestJni.getStreamAudioTrackId(mAdaptationSetHandle);

        // Runs last because it depends on mType, the encryption flag and the DRM scheme being set.
        mRequiresInitFragments = areInitFragmentsRequired();
    }

    @Override
    public String getLanguage() {
        return mLanguage;
    }

    @Override
    public String getAudioTrackId() {
        return mAudioTrackId;
    }

    @Override
    public int getIndex() {
        return mIndex;
    }

    @Override
    public boolean isAudio() {
        // Compares against mType, which is null until initializeIndex runs.
        return this.mType == StreamType.AUDIO;
    }

    @Override
    public boolean isVideo() {
        return this.mType == StreamType.VIDEO;
    }

    @Override
    public DashQualityLevel[] getSortedQualityLevels(final int chunkIndex) {
        // Sorted by bitrate, the same for every chunk
        return mSortedQualityLevels;
    }

    /**
     * chunkIndex is ignored; index is a position in manifest order and an out-of-range value
     * throws ArrayIndexOutOfBoundsException.
     */
    @Override
    public DashQualityLevel getQualityLevel(final int chunkIndex, final int index) {
        return mQualityLevels[index];
    }

    /**
     * Matches only by bitrate, so a level from another stream maps to this stream's closest
     * bitrate.
     */
    @Override
    public QualityLevel getQualityLevel(final int chunkIndex, final QualityLevel qualityLevel) {
        return getClosestQualityLevel(chunkIndex, qualityLevel.getBitrate());
    }

    @Override
    public DashQualityLevel getQualityLevelLessThanEqual(final int chunkIndex, final int bitrate) {
        // The search runs over manifest-order mQualityLevels, so the returned index is looked up
        // in that same array.
        int index = DashManifestUtil.getQualityLevelIndexLessThanEqual(mQualityLevels, bitrate);
        // Passing 0 as chunkIndex has no effect, since getQualityLevel ignores it.
        return getQualityLevel(0, index);
    }

    @Override
    public DashQualityLevel getQualityLevelGreaterThanEqual(final int chunkIndex, final int bitrate) {
        int index = DashManifestUtil.getQualityLevelIndexGreaterThanEqual(mQualityLevels, bitrate);
        return getQualityLevel(chunkIndex, index);
    }

    @Override
    public DashQualityLevel getClosestQualityLevel(final int chunkIndex, final int bitrate) {
        int index = DashManifestUtil.findClosestQualityIndex(mQualityLevels, bitrate);
        return getQualityLevel(0, index);
    }

    @Override
    public VideoQualityLevel getClosestQualityLevelWithResolutionCap(final int chunkIndex, final int bitrate, @Nonnull final VideoResolution maxResolution) {
        Preconditions.checkNotNull(maxResolution, "maxResolution");
        // Throws IllegalStateException for non-video streams; the casts below rely on
        // newTypedQualityLevel building DashVideoQualityLevel objects for video.
        Preconditions.checkState(mType.equals(StreamType.VIDEO), "getClosestQualityLevelWithResolutionCap called on non-video stream");

        int maxWidth = maxResolution.getWidth();
        int maxHeight = maxResolution.getHeight();

        // Starts at the bitrate match; e.g. widths 640, 1280, 1920 at indices 0 to 2 with a
        // closest index 2 and a 1280x720 cap step back once to index 1, if its height also fits.
        int qualityLevelIndex = DashManifestUtil.findClosestQualityIndex(mQualityLevels, bitrate);
        VideoQualityLevel videoQualityLevel = (VideoQualityLevel) getQualityLevel(0, qualityLevelIndex);

        // Start searching at the selected QualityLevel and move backwards while the selected QualityLevel
        // exceeds the caps
        int qualityLevelWidth = videoQualityLevel.getMaxWidth();
        int qualityLevelHeight = videoQualityLevel.getMaxHeight();
        // Walks to lower manifest indices and stops at 0, so when even index 0 exceeds the cap
        // that level is still returned.
        while ((qualityLevelWidth > maxWidth || qualityLevelHeight > maxHeight) && qualityLevelIndex > 0) {
            --qualityLevelIndex;
            videoQualityLevel = (VideoQualityLevel) getQualityLevel(0, qualityLevelIndex);
            qualityLevelWidth = videoQualityLevel.getMaxWidth();
            qualityLevelHeight = videoQualityLevel.getMaxHeight();
        }

        return videoQualityLevel;
    }

    @Override
    public long getChunkTimeInNanos(final int chunkIndex) {

        // checkArgument throws IllegalArgumentException once release has cleared
        // mManifestAvailable.
        Preconditions.checkArgument(mManifestAvailable, "Calling getChunkTimeInNanos when the manifest isn't available.");

        // List-based streams read the timestamp by absolute chunk index; template streams first
        // convert the absolute index into a position relative to the template.
        if (mIsSegmentListBased) {
            return TimeSpan.nanosecondsFromTimeScale(mManifestJni.getStreamChunkTimestamp(mDurationsHandle, chunkIndex), mManifestTimescale);
        } else {
            final int relIndex = DashManifestUtil.convertAbsoluteToRelativeIndex(mManifestJni, mAdaptationSetHandle, chunkIndex, true);
            return TimeSpan.nanosecondsFromTimeScale(mManifestJni.getStreamChunkTimeStampFromSegmentTemplate(mAdaptationSetHandle, relIndex), mManifestTimescale);
        }
    }

    @Override
    public long getChunkTimeOffsetInNanos(final int chunkIndex) {
        Preconditions.checkArgument(mManifestAvailable, "Calling getChunkTimeOffsetInNanos when the manifest isn't available.");

        // Segment-list streams carry no per-chunk offset, so zero is returned without a native
        // call.
        if (mIsSegmentListBased) {
            return 0;
        } else {
            final int relIndex = DashManifestUtil.convertAbsoluteToRelativeIndex(mManifestJni, mAdaptationSetHandle, chunkIndex, true);
            return TimeSpan.nanosecondsFromTimeScale(mManifestJni.getStreamChunkTimeOffsetFromSegmentTemplate(mAdaptationSetHandle, relIndex), mManifestTimescale);
        }
    }

    @Override
    public int getChunkIndexFromNanos(final long timeNanos) {
        Preconditions.checkArgument(mManifestAvailable, "Calling getChunkIndexFromNanos when the manifest isn't available.");

        // The final flag is true for template-based streams, telling DashManifestUtil which timing
        // source to use.
        return DashManifestUtil.getAbsoluteChunkIndexFromNanos(mManifestTimescale, mManifestJni, mAdaptationSetHandle, mDurationsHandle,
                                                               mChunkCount, timeNanos, !mIsSegmentListBased);
    }

    @Override
    public long getChunksDurationInNanos(final int startIndex, final int endIndex) {
        Preconditions.checkArgument(mManifestAvailable, "Calling getChunkDurationInNanos when the manifest isn't available.");

        return DashManifestUtil.getChunksDurationInNanosFromAbsoluteIndices(mManifestTimescale, mManifestJni, mAdaptationSetHandle, mDurationsHandle,
               mChunkCount, startIndex, endIndex, !mIsSegmentListBased);
    }

    @Override
    public long getChunkDurationInNanos(final int chunkIndex) {
        // Reuses the range query with the same index as start and end.
        return getChunksDurationInNanos(chunkIndex, chunkIndex);
    }

    @Override
    public boolean isLastPlayableChunk(final int chunkIndex) {
        // A dynamic stream has no last chunk
        if (mIsDynamiciDash) {
            return false;
        }

        // The flag passed to convertAbsoluteToRelativeIndex is always true in this branch; e.g.
        // with mChunkCount 10 a relative index of 9 is last.
        if (!mIsSegmentListBased){
            // Compare the relative index against the segment template's chunk count
            return DashManifestUtil.convertAbsoluteToRelativeIndex(mManifestJni, mAdaptationSetHandle, chunkIndex, !mIsSegmentListBased) + 1 == mChunkCount;
        } else {
            // List-based streams compare the chunk index against the count directly through
            // DashManifestUtil.
            return DashManifestUtil.isLastChunk(mChunkCount, chunkIndex);
        }

    }

    @Override
    public boolean isLastDownloadableChunk(final int chunkIndex) {
    	// The last downloadable chunk is always the last playable one here.
    	return isLastPlayableChunk(chunkIndex);
    }

    @Override
    public int getNumChunks() {
        if(mIsDynamiciDash) {
            // A dynamic stream has no fixed number of chunks
            return Integer.MAX_VALUE;
        }
        return mChunkCount;
    }

    @Override
    public long getChunkTimestamp(final int chunkIndex) {
        Preconditions.checkArgument(mManifestAvailable, "Calling getChunkTimestamp when the manifest isn't available.");

        // Returns the raw value in manifest timescale units, with no nanosecond conversion, and
        // reads the durations handle for both list and template streams.
        return mManifestJni.getStreamChunkTimestamp(mDurationsHandle, chunkIndex);
    }

    @Override
    public boolean requiresInitFragments() {
        return mRequiresInitFragments;
    }

    /**
     * Determines whether init fragments are required.
     * <p/>
     * Subtitles never require them.
     * <p/>
     * Encrypted content without a protection header requires them.
     * <p/>
     * AAC audio streams don't require them.
     * <p/>
     * Otherwise they are required when the manifest has no codec data.
     *
     * @return {@code true} if init fragments are required on this {@link StreamIndex}.
     */
    private boolean areInitFragmentsRequired() {
        if (mType == StreamType.SUBTITLES) {
            // Subtitles don't have init fragments
            return false;
        }

        // Only an encrypted stream with a null or empty protection header for mDrmScheme forces
        // init fragments; with a header, checks continue below.
        if (mIsContentEncrypted) {
            final String protectionHeader = mManifestJni.getProtectionHeader(mManifestHandle, mDrmScheme);
            if (Strings.isNullOrEmpty(protectionHeader)) {
                return true;
            }
        }

        final long firstRepresentationId =
            mManifestJni.getStreamQualityLevel(mAdaptationSetHandle, FIRST_REPRESENTATION_INDEX);
        // Read again from native rather than using mFourCC; comparisons below ignore case.
        String fourCC = mManifestJni.getQualityLevelFourCC(firstRepresentationId);

        if (fourCC.equalsIgnoreCase(AudioStreamType.AACL.getFourCC())
                || fourCC.equalsIgnoreCase(AudioStreamType.AACH.getFourCC())
                || fourCC.equalsIgnoreCase(AudioStreamType.AACHV2.getFourCC())) {
            return false;
        }

        // Codec data of the first representation decides for all representations.
        final String codecData = mManifestJni.getQualityLevelCodecData(firstRepresentationId);
        return Strings.isNullOrEmpty(codecData);
    }

    @Override
    public String getInitUrl(final String segmentBaseUrl, final QualityLevel qualityLevel, final int chunkIndex) {
        Preconditions.checkNotNull(qualityLevel, "quality");
        DashQualityLevel dashQualityLevel = (DashQualityLevel) qualityLevel;

        // The initialization path takes the place of a media path, so init and media URLs resolve
        // the same way.
        return getUrl(segmentBaseUrl, dashQualityLevel.getBaseUrl(), dashQualityLevel.getFragmentInitialization());
    }

    @Override
    public String getUrl(final String segmentBaseUrl, final QualityLevel qualityLevel, final int chunkIndex) {
        Preconditions.checkNotNull(qualityLevel, "quality");
        DashQualityLevel dashQualityLevel = (DashQualityLevel) qualityLevel;
        // The media path depends on the chunk index; the base URL rules are the same as for init
        // URLs.
        return getUrl(segmentBaseUrl, dashQualityLevel.getBaseUrl(), dashQualityLevel.getFragmentMedia(chunkIndex));
    }

    // Get fullpath based on segment base url and representation url
    private String getUrl(String segmentBaseUrl, String fragmentBaseUrl, String fragmentPath){
        // e.g. segmentBaseUrl "/a/b/m.mpd", fragmentBaseUrl "video/" and fragmentPath "s1.mp4"
        // give "/a/b/video/" and then "/a/b/video/s1.mp4"; without the trailing slash "video" is
        // cut off by the second step.
        String baseUrl = segmentBaseUrl;
        //Stitch segment base Url and media info.

        if (Strings.isNullOrEmpty(fragmentBaseUrl)) {
            // Falls back to the base URL read from the manifest at initialization when the
            // representation has none.
            fragmentBaseUrl = mBaseUrlOverride;
        }

        if (!Strings.isNullOrEmpty(fragmentBaseUrl)) {
            //If fragmentBaseUrl is an absolute uri, use it as base url
            if(URI.create(fragmentBaseUrl).isAbsolute()) {
                baseUrl = fragmentBaseUrl;
            } else {
                //If fragmentBaseUrl starts with ".." resolve the relative path
                if (fragmentBaseUrl.startsWith("..")) {
                    baseUrl = resolveRelativePath(baseUrl, fragmentBaseUrl);
                } else {
                    //Otherwise append fragmentBaseUrl to the base url's directory
                    baseUrl = constructFragmentUrl(baseUrl, fragmentBaseUrl);
                }
            }
        }

        // The fragment path replaces whatever follows the last '/' of the base computed above.
        baseUrl = constructFragmentUrl(baseUrl, fragmentPath);
        return baseUrl;
    }

    /**
     * e.g. baseUrl "/a/b/c/m.mpd" and "../x" start from "/a/b/c", ".." drops to "/a/b", "x" gives
     * "/a/b/x", and the trailing slash makes "/a/b/x/"; baseUrl must contain '/', or substring
     * throws.
     */
    private String resolveRelativePath(final String baseUrl, final String relativePath) {
        StringBuilder base = new StringBuilder(baseUrl.substring(0, baseUrl.lastIndexOf("/")));

        // String.split drops trailing empty strings, so "../x/" yields only ".." and "x".
        String relPaths[] = relativePath.split("/");
        for(String p : relPaths) {
            if("..".equals(p)) {
                final int index = base.lastIndexOf("/");
                // Once no '/' remains, further ".." segments leave the base unchanged.
                if(index >=0){
                    base.delete(index, base.length());
                }
            } else {
                base.append("/");
                base.append(p);
            }
        }
        base.append("/");
        return base.toString();
    }

    /**
     * Replaces the text after the last '/' of baseUrl with pathOrName; a null or empty pathOrName
     * returns baseUrl as is.
     */
    private String constructFragmentUrl(final String baseUrl, final String pathOrName) {
        Preconditions.checkNotNull(baseUrl, "baseUrl");
        if (Strings.isNullOrEmpty(pathOrName)) {
            return baseUrl;
        }

        int index = baseUrl.lastIndexOf('/');
        // A baseUrl without '/' is used whole, so the result is baseUrl + "/" + pathOrName.
        String manifestRoot = index >= 0 ? baseUrl.substring(0, index) : baseUrl;
        return manifestRoot + "/" + pathOrName;
    }

    @Override
    public Map<String, String> getInitHeaders(final QualityLevel qualityLevel) {
        // Byte-range headers apply only to segment-list streams; template streams get an empty
        // immutable map.
        if(!mIsSegmentListBased) {
            return Collections.emptyMap();
        }
        DashQualityLevel dashQualityLevel = (DashQualityLevel) qualityLevel;
        return getFragmentHeaders(dashQualityLevel.getInitRange());
    }

    @Override
    public Map<String, String> getHeaders(final QualityLevel qualityLevel, final int chunkIndex) {
        if(!mIsSegmentListBased) {
            return Collections.emptyMap();
        }
        Preconditions.checkArgument(mManifestAvailable, "Calling getHeaders when the manifest isn't available.");

        // The native range lookup identifies the representation by bitrate, not by quality level
        // object.
        return getFragmentHeaders(mManifestJni.getStreamChunkRange(mAdaptationSetHandle, chunkIndex, qualityLevel.getBitrate()));
    }

    @Override
    public long getExpectedInitChunkSizeInBytes(final QualityLevel qualityLevel) {
        Preconditions.checkArgument(mManifestAvailable, "Calling getChunkIndexFromNanos when the manifest isn't available.");
        return ((DashQualityLevel) qualityLevel).getInitSize();
    }

    @Override
    public long getExpectedChunkSizeInBytes(final QualityLevel qualityLevel, final int chunkIndex) {
        Preconditions.checkArgument(mManifestAvailable, "Calling getChunkIndexFromNanos when the manifest isn't available.");
        // chunkIndex must be below mChunkCount only for static segment-list streams; live or
        // template streams skip this bound.
        Preconditions.checkArgument(mIsDynamiciDash || !mIsSegmentListBased || chunkIndex < mChunkCount, "chunkIndex must be less than mChunkCount except for livestreaming");
        // The last argument here is the live flag, unlike the time queries, which pass the
        // template flag.
        int relIndex = DashManifestUtil.convertAbsoluteToRelativeIndex(mManifestJni, mAdaptationSetHandle, chunkIndex, mIsDynamiciDash);

        return mManifestJni.getStreamChunkSize(mAdaptationSetHandle, relIndex, qualityLevel.getBitrate());
    }

    private Map<String, String> getFragmentHeaders(final String range) {
        // e.g. a range of "0-999" yields the single header Range: bytes=0-999 in an immutable map.
        return ImmutableMap.of("Range", "bytes=" + range);
    }

    @Override
    public StreamType getType() {
        return mType;
    }

    @Override
    public String toString() {
        // Prints only the stream type, so indices of the same type print alike.
        return mType.toString();
    }

    @Override
    public long getStreamDurationInNanos() {
        if (mIsDynamiciDash) {
            return TimeSpan.MAX_VALUE.getTotalNanoSeconds();
        }

        // Template duration is from the start of chunk 0 to the end of the last chunk; e.g.
        // startPTS 1000, endPTS 19000 and durationAtEnd 2000 give 20000 ticks before conversion.
        if (!mIsSegmentListBased) {
            final long startPTS = mManifestJni.getStreamChunkTimeStampFromSegmentTemplate(mAdaptationSetHandle, 0);
            final long endPTS = mManifestJni.getStreamChunkTimeStampFromSegmentTemplate(mAdaptationSetHandle, mChunkCount-1);
            final long durationAtEnd = mManifestJni.getStreamChunkDurationFromSegmentTemplate(mAdaptationSetHandle, mChunkCount-1);

            return TimeSpan.nanosecondsFromTimeScale(endPTS + durationAtEnd - startPTS, mManifestTimescale);
        }

        // Only the segment-list path checks availability; the live and template paths above return
        // before it.
        Preconditions.checkArgument(mManifestAvailable, "Calling getStreamDurationInNanos when the manifest isn't available.");

        // The stream duration is the last chunk's time + its duration
        final long duration = mManifestJni.getStreamChunkDurationFromSegmentDurations(mDurationsHandle, mChunkCount - 1);
        return TimeSpan.nanosecondsFromTimeScale(mManifestJni.getStreamChunkTimestamp(mDurationsHandle, mChunkCount - 1) + duration, mManifestTimescale);
    }

    private DashQualityLevel newTypedQualityLevel(final int representationIndex) {
        final long qualityLevelHandle = mManifestJni.getStreamQualityLevel(mAdaptationSetHandle, representationIndex);
        // Subtitle and other non-audio streams also get DashVideoQualityLevel objects; the flag is
        // true for template-based streams.
        if (isVideo()) {
            return new DashVideoQualityLevel(mManifestJni, qualityLevelHandle, !mIsSegmentListBased);
        } else if (isAudio()) {
            return new DashAudioQualityLevel(mManifestJni, qualityLevelHandle, !mIsSegmentListBased);
        } else {
            return new DashVideoQualityLevel(mManifestJni, qualityLevelHandle, !mIsSegmentListBased);
        }
    }

    @Override
    public long getStreamHandle() {
        return mAdaptationSetHandle;
    }

    @Override
    public boolean isOutOfWindow(final  int chunkIndex) {
        // A negative relative index marks a chunk before the window; the live flag is passed as
        // the last argument.
        int relIndex = DashManifestUtil.convertAbsoluteToRelativeIndex(mManifestJni, mAdaptationSetHandle, chunkIndex, mIsDynamiciDash);
        return relIndex < 0;
    }

    @Override
    public double getDisplayAspectRatio() {
        return mDisplayAspectRatio;
    }

    @Override
    public boolean isHdr() {
        // HDR is decided by the first level in manifest order only.
        Preconditions.checkState(mQualityLevels.length > 0,
                                 "Hdr cannot be determined as number of quality levels is not bigger than 0");
        return mQualityLevels[0].isHdr();
    }

    @Nonnull
    @Override
    public AudioFormat getAudioFormat() {
        // Non-audio streams report STEREO without reading any quality level.
        if (!isAudio()) {
            return AudioFormat.STEREO;
        }

        Preconditions.checkState(mQualityLevels.length > 0,
                                 "Surround cannot be determined as number of quality levels is not bigger than 0");
        // The cast relies on newTypedQualityLevel building DashAudioQualityLevel objects for audio
        // streams.
        return ((AudioQualityLevel) mQualityLevels[0]).getAudioFormat();
    }

    @Override
    public void release() {
        // Only marks the index unusable; volatile makes the change visible to threads calling the
        // checked queries, and no handle is freed here.
        mManifestAvailable = false;
    }

    @Override
    public long getStreamEndTimestampNanos() {
        // Uses absolute segment numbers, so both calls below throw IllegalArgumentException after
        // release.
        int lastSegmentIndex = getLastSegmentIndex();
        return getChunkTimeInNanos(lastSegmentIndex) + getChunkDurationInNanos(lastSegmentIndex);
    }

    @Override
    public long getStreamStartTimestampNanos() {
        int firstSegmentIndex = getFirstSegmentIndex();
        return getChunkTimeInNanos(firstSegmentIndex);
    }

    @Override
    public long getEncodeTimeMillis(final long mediaTimeMillis) {
        // -1 means the manifest gave no encode time for the period.
        if (mPeriodEncodeTimeEpochMillis == -1) {
            return -1;
        } else {
            // e.g. period start 10000 ms, encode epoch 1000000 ms and media time 12500 ms give
            // 1002500 ms.
            return mediaTimeMillis - TimeUnit.NANOSECONDS.toMillis(mPeriodStartTimeNanos)
                    + mPeriodEncodeTimeEpochMillis;
        }
    }

    @Override
    public long getMediaTimeFromEncodeTimeMillis(final long encodeTimeMillis) {
        // -1 passes through unchanged, matching the sentinel from getEncodeTimeMillis.
        if (encodeTimeMillis == -1) {
            return -1;
        } else {
            // Inverse of getEncodeTimeMillis: 1002500 - 1000000 + 10000 gives back 12500 ms, while
            // nanoseconds truncate to milliseconds.
            return encodeTimeMillis - mPeriodEncodeTimeEpochMillis
                    + TimeUnit.NANOSECONDS.toMillis(mPeriodStartTimeNanos);
        }
    }

    @Nonnull
    @Override
    public String getFourCC() {
        return mFourCC;
    }

    @Nullable
    @Override
    public byte[] getDefaultKeyId() {
        return mDefaultKeyId;
    }

    public int getFirstSegmentIndex() {
        return mStartSegmentIndex;
    }

    public int getLastSegmentIndex() {
        // e.g. a start number of 5 with 10 chunks makes segments 5 to 14, so 14 is returned; 0
        // chunks give start - 1.
        return mStartSegmentIndex + mChunkCount-1;
    }

    @Override
    public float getMaxFrameRate() {
        // Computed once in initializeIndex from every quality level.
        return mMaxFrameRate;
    }
}
