/*
 * Turns a native-parsed DASH manifest handle into a Manifest, reading every value once in the
 * constructor through DashManifestJni. The constructor picks the period with the most streams and
 * builds one StreamIndex per stream: a multi-period one, a subtitle multi-period one, or a
 * single-period one. From those it derives the start and end times across non-subtitle streams,
 * and it caches the duration, timeshift depth, availability start, encryption, HDR and protection
 * header. After construction the accessors return cached state, and the audio lookups filter
 * streams by the fourCC of their first sorted quality level and by language, retrying with any
 * language. release() frees each stream and then the manifest handle, and zeroes the handle so
 * that a repeated call only logs.
 */
package com.amazon.avod.smoothstream.dash;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.smoothstream.manifest.Manifest;
import com.amazon.avod.content.smoothstream.manifest.ProtectionHeader;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.manifest.StreamType;
import com.amazon.avod.content.smoothstream.manifest.VideoQualityLevel;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.playback.capability.DeviceResources;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * DASH implementation of {@link Manifest} interface
 */
public class DashManifest implements Manifest {
    /**
     * Each instance has its own formatter, with its time zone set to UTC just before parsing.
     * DateFormat.parse(String) stops after the seconds field, so trailing text such as a zone
     * letter or fractional seconds is ignored.
     */
    private final SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    private final DashManifestJni mManifestJni;
    /**
     * Not final because release() sets it to 0, and 0 marks the manifest as released.
     */
    private long mManifestHandle;

    @Nonnull
    private final SmoothStreamingPlaybackConfig mSmoothStreamingPlaybackConfig;
    private final boolean mShouldValidateMinimalStreamCountPerPeriod;

    private final boolean mIsDynamic;
    private final TimeSpan mMinimumUpdatePeriod;

    private final boolean mIsPatternTemplateManifest;

    /**
     * Decided from the first stream of the first period only. Besides guiding the multi-period
     * choice, it controls start-time derivation and makes getManifestHandle report 0.
     */
    final boolean mIsSegmentTemplateBased;
    final boolean mShouldBeMultiPeriod;

    private final TimeSpan mManifestStartTime;
    private final TimeSpan mManifestEndTime;
    private final TimeSpan mDuration;
    private final TimeSpan mTimeshiftBufferDuration;
    /**
     * Epoch milliseconds parsed from the manifest, or Manifest.UNAVAILABLE_AVAILABILITY_START_TIME
     * when the manifest gives none.
     */
    private final long mAvailabilityStartTimeMillis;
    private final TimeSpan mSuggestedFrontMargin;

    //Stream indexes of the manifest.
    private StreamIndex[] mStreams;

    private final boolean mIsEncrypted;
    private final boolean mIsHdr;
    @Nullable
    private final DashProtectionHeader mProtectionHeader;

    public DashManifest(@Nonnull final DashManifestJni manifestJni,
                        final long manifestHandle, @Nonnull final DrmScheme drmScheme,
                        @Nonnull final SmoothStreamingPlaybackConfig smoothStreamingPlaybackConfig)
            throws ContentException {
        mManifestHandle = manifestHandle;
        mManifestJni = Preconditions.checkNotNull(manifestJni, "manifestJni");
        Preconditions.checkNotNull(drmScheme, "drmScheme");
        mSmoothStreamingPlaybackConfig = Preconditions.checkNotNull(smoothStreamingPlaybackConfig, "config");
        mShouldValidateMinimalStreamCountPerPeriod = mSmoothStreamingPlaybackConfig.shouldValidateMinimalStreamCountPerPeriod();

        // Native times for the update period, start time, duration, timeshift depth and front
        // margin are in these ticks and are converted with this scale.
        final long manifestTimeScale = mManifestJni.getManifestTimeScale();

        mMinimumUpdatePeriod = new TimeSpan(mManifestJni.getMinimumUpdatePeriod(mManifestHandle), manifestTimeScale);
        mIsDynamic = mManifestJni.isDynamic(mManifestHandle);
        mIsPatternTemplateManifest = mManifestJni.isPattermTemplateManifest(mManifestHandle);

        // Inputs for the multi period decision.
        final long minUpdatePeriodThresholdToEnableRefresh = smoothStreamingPlaybackConfig.getMinUpdatePeriodToEnableManifestRefreshThresholdMillis();
        final boolean legacyLiveMultiPeriodBehaviorConfigEnabled = smoothStreamingPlaybackConfig.getMultiPeriodManifestSupportForLegacyLiveStreamsEnabled();
        final long minimumUpdatePeriod = mMinimumUpdatePeriod.getTotalMilliseconds();
        mIsSegmentTemplateBased = mManifestJni.isSegmentTemplateBased(mManifestJni.getAvailableStream(mManifestHandle, 0, 0));

        final int periodCount = mManifestJni.getPeriodCount(manifestHandle);

        // isMultiPeriod reads mSmoothStreamingPlaybackConfig, so that field must be assigned
        // before this call.
        mShouldBeMultiPeriod = isMultiPeriod(minimumUpdatePeriod, mIsDynamic, minUpdatePeriodThresholdToEnableRefresh, legacyLiveMultiPeriodBehaviorConfigEnabled,
                mIsSegmentTemplateBased, periodCount);

        // The count is seeded with period 0, and the strict comparison keeps the earliest period
        // on ties. Counts of [3, 5, 5] select period 1 and 5 streams.
        int intermediateNumStreams = mManifestJni.getAvailableStreamCount(mManifestHandle, 0);
        int capturedPeriod = 0;

        // Pick the period with the most streams.
        for (int i = 0; i < periodCount; i++) {
            int currentNumStreams = mManifestJni.getAvailableStreamCount(mManifestHandle, i);
            if (currentNumStreams > intermediateNumStreams) {
                capturedPeriod = i;
            }
            
            intermediateNumStreams = Math.max(intermediateNumStreams, currentNumStreams);

            // Check each period to have, at minimum, 1 video and 1 audio track
            validateMinimalStreamCountPerPeriod(i, currentNumStreams, mShouldValidateMinimalStreamCountPerPeriod);
        }
        final int numberStreams = intermediateNumStreams;
        int period = capturedPeriod;

        // The array is sized from the chosen period, and stream positions in that period become
        // the indexes used by the multi-period factories.
        mStreams = new StreamIndex[numberStreams];

        // Stays at Long.MAX_VALUE when every stream is a subtitle stream or there are none, and
        // that value then becomes the end time.
        long minimumStreamDuration = Long.MAX_VALUE;
        long earliestTimeStampAcrossStreams = 0;

        for (int currentStream = 0; currentStream < numberStreams; ++currentStream) {
            final long availableStreamHandle = mManifestJni.getAvailableStream(mManifestHandle, period, currentStream);

            final StreamType streamType = mManifestJni.getStreamIndexType(availableStreamHandle);
            
            StreamIndex index;

            // Multi-period indexes are built from the manifest handle and the stream position so
            // they can span periods, whereas the single-period index is tied to the chosen
            // period's handle.
            if (mShouldBeMultiPeriod) {
                if (streamType != StreamType.SUBTITLES) {
                    index =  MultiPeriodStreamIndex.createMultiPeriodDashIndex(mManifestJni, mManifestHandle, currentStream, mIsDynamic, manifestTimeScale, drmScheme);
                } else {
                    index = SubtitlesMultiPeriodStreamIndex.createMultiPeriodDashIndex(mManifestJni, mManifestHandle, currentStream, manifestTimeScale, drmScheme);
                }
            } else {
                final long periodHandle = mManifestJni.getPeriodHandle(mManifestHandle, period);
                index =  DashStreamIndex.createDashIndex(mManifestJni, mManifestHandle, periodHandle, availableStreamHandle, currentStream, mIsDynamic, manifestTimeScale, drmScheme);
            }

            mStreams[currentStream] = index;

            final long currentStreamIndexDuration = mStreams[currentStream].getStreamEndTimestampNanos();
            // Subtitle streams are excluded in computing minimumStreamDuration; only video/audio streams count.
            if ( mStreams[currentStream].getType() != StreamType.SUBTITLES && currentStreamIndexDuration < minimumStreamDuration) {
                minimumStreamDuration = currentStreamIndexDuration;
            }

            // The start time is the latest first-chunk timestamp among non-subtitle streams, so
            // all of them have data from that point. Video starting at 90000 and audio at 96000
            // ticks gives 96000. For manifests not based on segment templates it stays 0.
            if (mIsSegmentTemplateBased) {
                final long chunkTimeStampFromSegmentTemplate = mManifestJni.getStreamChunkTimeStampFromSegmentTemplate(availableStreamHandle, 0);
                // Subtitles are excluded for determining the available stream start time.
                if ( ( mStreams[currentStream].getType() != StreamType.SUBTITLES ) && ( chunkTimeStampFromSegmentTemplate > earliestTimeStampAcrossStreams))  {
                    earliestTimeStampAcrossStreams = chunkTimeStampFromSegmentTemplate;
                }
            }
        }

        /* We need to determine the timestamp of the least-advanced available stream.
         * When playing a stream that has not yet ended, a buffer of idle time should be maintained
         * between the current position and the end time of the manifest. The end time is limited
         * by the stream that is least-advanced.
         */
        mManifestEndTime = new TimeSpan(minimumStreamDuration);
        // The start time is scaled by the manifest timescale, while the end time above is built
        // straight from the nanosecond value without it.
        mManifestStartTime = new TimeSpan(earliestTimeStampAcrossStreams, manifestTimeScale);

        mDuration = new TimeSpan(mManifestJni.getManifestDuration(mManifestHandle), manifestTimeScale);
        mTimeshiftBufferDuration = new TimeSpan(mManifestJni.getTimeShiftBufferDepth(mManifestHandle), manifestTimeScale);

        mAvailabilityStartTimeMillis = getAvailabilityStartTimeFromManifest(mManifestHandle);

        mSuggestedFrontMargin = new TimeSpan(mManifestJni.getFrontMargin(mManifestHandle), manifestTimeScale);

        // Publishes the update period to the process-wide DeviceResources singleton as a side
        // effect of parsing.
        final DeviceResources deviceResources = DeviceResources.getInstance();
        deviceResources.setMinimumUpdatePeriodInSeconds(mMinimumUpdatePeriod.getTotalSeconds());

        mIsEncrypted = mManifestJni.isEncrypted(mManifestHandle);

        // This must run after mStreams is filled, and HDR is taken from the first video stream
        // only.
        final StreamIndex videoStream = getVideoStream();
        mIsHdr = videoStream != null && videoStream.isHdr();

        final String protectionInitData = mManifestJni.getProtectionHeader(mManifestHandle, drmScheme);
        // A null or empty native string leaves the header null.
        mProtectionHeader = !Strings.isNullOrEmpty(protectionInitData) ? new DashProtectionHeader(protectionInitData, drmScheme) : null;
    }

    /**
     * Counts stream types in one period. When both types are missing, the message names Video,
     * because video is tested first.
     */
    void validateMinimalStreamCountPerPeriod(final int period, final int currentNumStreams, final boolean shouldCheck)
        throws ContentException {
        if (!shouldCheck) {
            return;
        }

        final long periodHandle = mManifestJni.getPeriodHandle(mManifestHandle, period);
        final String periodId = mManifestJni.getPeriodIdString(periodHandle);

        boolean haveVideo = false;
        boolean haveAudio = false;

        for (int currentStream = 0; currentStream < currentNumStreams; ++currentStream) {
            final long availableStreamHandle = mManifestJni.getAvailableStream(mManifestHandle, period, currentStream);
            final StreamType streamType = mManifestJni.getStreamIndexType(availableStreamHandle);

            if (streamType == StreamType.VIDEO) {
                haveVideo = true;
            } else if (streamType == StreamType.AUDIO) {
                haveAudio = true;
            }
        }

        // we always must have audio & video
        if (!haveVideo || !haveAudio) {
            throw new ContentException(
                    ContentException.ContentError.MALFORMED_MANIFEST,
                    String.format("Period %s: missing %s track", periodId, (!haveVideo ? "Video" : "Audio")));
        }
    }

    @Override
    public TimeSpan getDuration() {
        return mDuration;
    }

    @Override
    public int getNumStreams() {
        return mStreams.length;
    }

    @Nonnull
    @Override
    public List<StreamIndex> getStreams() {
        // Copies the array into an immutable list so callers cannot change the manifest's streams.
        final ImmutableList.Builder<StreamIndex> builder = ImmutableList.builder();
        for (final StreamIndex streamIndex : mStreams) {
            builder.add(streamIndex);
        }
        return builder.build();
    }

    @Override
    public boolean isDynamic() {
        return mIsDynamic;
    }

    @Override
    public boolean hasMultiPeriodSupport() {
        return mShouldBeMultiPeriod;
    }

    @Nullable
    @Override
    public Boolean isPatternTemplateManifest() {
        return mIsPatternTemplateManifest;
    }

    @Override
    public StreamIndex getVideoStream() {
        // Returns the first video stream in manifest order, or null when there is none.
        for (final StreamIndex mStream : mStreams) {
            if (mStream.isVideo()) {
                return mStream;
            }
        }

        return null;
    }

    @Override
    public StreamIndex getAudioStream(@Nonnull final String fourCC, final String language) {
        // Only audio streams whose first sorted quality level has this fourCC, compared
        // case-insensitively, and whose language matches are considered, with a null language
        // matching any. Two winners are tracked: the highest top bitrate and the lowest bottom
        // bitrate, with earlier streams kept on ties. For A with [64, 128] and B with [96, 256], B
        // wins by maximum and A by minimum.
        Preconditions.checkNotNull(fourCC, "fourCC");
        final int numStreams = getNumStreams();
        int maxBitrate = Integer.MIN_VALUE;
        int candidate = -1;
        // We want to get the minimum audio Bitrate for low mode selection. Find the index for the selected minimum bitrate for nowPlaying audio
        int minimumAudioBitrate = Integer.MAX_VALUE;
        int minimumAudioCandidate = -1;
        for (int i = 0; i < numStreams; ++i) {
            final StreamIndex index = mStreams[i];
            if (index.getType() == StreamType.AUDIO) {
                final QualityLevel[] qualityLevels = index.getSortedQualityLevels(0);
                if (fourCC.equalsIgnoreCase(qualityLevels[0].getFourCC())) {
                    if (language == null || language.equalsIgnoreCase(index.getLanguage())) {
                        // compare minimum and maximum bitrate . Maximum bitrate for high mode selection and minimum for low mode selection
                        final QualityLevel minimumAudioLevelFromIndex = qualityLevels[0];
                        final QualityLevel maximumAudioLevelFromIndex = qualityLevels[qualityLevels.length - 1];
                        final int currentMinimumBitrate = minimumAudioLevelFromIndex.getBitrate();
                        final int currentMaximumBitrate = maximumAudioLevelFromIndex.getBitrate();
                        if (currentMinimumBitrate < minimumAudioBitrate) {
                            minimumAudioCandidate = i;
                            minimumAudioBitrate = currentMinimumBitrate;
                        }
                        if (currentMaximumBitrate > maxBitrate) {
                            candidate = i;
                            maxBitrate = currentMaximumBitrate;
                        }
                    }
                }
            }
        }

        // When configured, select the stream with the minimum bitrate instead of the maximum.
        if (SmoothStreamingPlaybackConfig.INSTANCE.shouldSelectLowerAudioBitrates()) {
            // This reads the shared SmoothStreamingPlaybackConfig.INSTANCE, not the config passed
            // to the constructor.
            candidate = minimumAudioCandidate;
        }

        // If we cannot find the requested language, fall back to this fourCC regardless of language.
        if (candidate < 0 && language != null) {
            // The retry passes a null language, so it cannot recurse a second time.
            return getAudioStream(fourCC, null);
        }

        return candidate >= 0 ? mStreams[candidate] : null;
    }

    @Override
    public StreamIndex getSubtitleStream() {
        for (final StreamIndex mStream : mStreams) {
            if (mStream.getType() == StreamType.SUBTITLES) {
                return mStream;
            }
        }

        return null;
    }

    @Override
    public boolean isHD() {
        final StreamIndex videoStream = getVideoStream();
        // Returns true as soon as any level of the first video stream reports HD, and each level
        // is cast to VideoQualityLevel.
        for (final QualityLevel q : videoStream.getSortedQualityLevels(0)) {
            final VideoQualityLevel videoQuality = (VideoQualityLevel) q;
            if (videoQuality.isHD()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isHdr() {
        return this.mIsHdr;
    }

    @Override
    public boolean isEncrypted() {
        return mIsEncrypted;
    }

    @Override
    public ProtectionHeader getProtectionHeader() {
        return mProtectionHeader;
    }

    @Override
    public void release() {
        // Streams are released before the manifest handle they were built from.
        if (mManifestHandle != 0) {
            for (final StreamIndex streamIndex : mStreams) {
                streamIndex.release();
            }
            mManifestJni.releaseManifest(mManifestHandle);
            mManifestHandle = 0;
        } else {
            DLog.warnf("Manifest was released before!");
        }
    }

    @Nullable
    @Override
    public TimeSpan getTimeshiftBufferDuration() {
        return mTimeshiftBufferDuration;
    }

    @Nonnull
    @Override
    public Set<String> getAvailableAudioLanguages(final String fourCC) {
        Preconditions.checkNotNull(fourCC, "fourCC");
        // Languages are lowercased, so names that differ only in case collapse, and the hash set
        // keeps no manifest order.
        final Set<String> audioLanguages = Sets.newHashSet();

        for (final StreamIndex stream : mStreams) {
            if (stream.getType() == StreamType.AUDIO) {
                final QualityLevel[] qualityLevels = stream.getSortedQualityLevels(0);
                if (fourCC.equalsIgnoreCase(qualityLevels[0].getFourCC())) {
                    final String language = stream.getLanguage();
                    audioLanguages.add(language.toLowerCase());
                }
            }
        }

        return audioLanguages;
    }

    @Nonnull
    @Override
    public Set<String> getAvailableAudioLanguagesAcrossAudioStreams() {
        final Set<String> audioLanguages = Sets.newHashSet();
        for (final StreamIndex stream : mStreams) {
            if (stream.getType() == StreamType.AUDIO) {
                final String language = stream.getLanguage();
                audioLanguages.add(language.toLowerCase());
            }
        }
        return audioLanguages;
    }

    @Override
    public long getAvailabilityStartTimeMillis() {
        return mAvailabilityStartTimeMillis;
    }

    @Nonnull
    @Override
    public TimeSpan getManifestStartTime() {
        return mManifestStartTime;
    }

    @Nonnull
    @Override
    public TimeSpan getManifestEndTime() {
        return mManifestEndTime;
    }

    @Nonnull
    @Override
    public TimeSpan getSuggestedFrontMargin() {
        return mSuggestedFrontMargin;
    }

    @Nonnull
    @Override
    public TimeSpan getMinimumUpdatePeriod() {
        return mMinimumUpdatePeriod;
    }

    @Nonnull
    @Override
    public List<StreamIndex> getSupportedAudioStreams(@Nullable final String language,
                                                      @Nonnull final List<String> supportedFourCCs) {
        final ImmutableList.Builder<StreamIndex> builder = ImmutableList.builder();

        for (final StreamIndex stream : mStreams) {
            // Unlike getAudioStream, this matches the fourCC case-sensitively through
            // List.contains, skips streams with no quality levels and keeps manifest order.
            if (stream != null && stream.getType() == StreamType.AUDIO) {
                final QualityLevel[] qualityLevels = stream.getSortedQualityLevels(0);
                if (qualityLevels.length > 0 && supportedFourCCs.contains(qualityLevels[0].getFourCC())) {
                    if (language == null || language.equalsIgnoreCase(stream.getLanguage())) {
                        builder.add(stream);
                    }
                }
            }
        }

        final ImmutableList<StreamIndex> selectedStreams = builder.build();

        // If we failed to find any streams for the specified language, fall back to any language.
        if (selectedStreams.isEmpty() && language != null) {
            return getSupportedAudioStreams(null, supportedFourCCs);
        }

        return selectedStreams;
    }

    /**
     * Segment-template manifests report a handle of 0 here even while the native handle is still
     * live.
     */
    @Override
    public long getManifestHandle() { return mIsSegmentTemplateBased ? 0 : mManifestHandle; }

    @Nullable
    @Override
    public QualityLevel getHighestVideoQualityLevel() {
        final StreamIndex videoStreamIndex = getVideoStream();
        if (videoStreamIndex == null) {
            return null;
        }
        final QualityLevel[] qualityLevels = videoStreamIndex.getSortedQualityLevels(0);
        // The last entry of the sorted array is taken as the highest level, the same ordering
        // getAudioStream relies on for its maximum bitrate.
        return qualityLevels[qualityLevels.length - 1];
    }

    /**
     * Determine whether the manifest is a multi-period manifest or not.
     * @return true if it is a multi period manifest, else false
     */
    public boolean isMultiPeriod(final long minimumUpdatePeriod,
                                  final boolean isDynamic,
                                  final long minUpdatePeriodThresholdToEnableRefresh,
                                  final boolean legacyLiveMultiPeriodBehaviorConfigEnabled,
                                  final boolean isSegmentTemplateBased,
                                  final long periodCount) {
        /* This condition is for legacy live manifests in which Min update period < threshold or is not present.
        These will be considered as segment template based multi period streams*/
        if (isDynamic) {
            // For live manifests, a minimum update period strictly between 0 and the threshold, or
            // the legacy flag, selects multi-period. With a 10000 ms threshold, a 2000 ms period
            // gives true, while a missing period of 0 gives true only if the flag is set. For VOD,
            // the config either accepts any segment-template manifest or also requires more than
            // one period.
            return (minimumUpdatePeriod > 0 && minimumUpdatePeriod < minUpdatePeriodThresholdToEnableRefresh) ||
                    legacyLiveMultiPeriodBehaviorConfigEnabled;
        }
        // For VOD manifest if the playbackconfig to enable multi-period for segment template based manifest is true
        if (mSmoothStreamingPlaybackConfig.useMultiPeriodForSegmentTemplateBasedManifest()) {
            return isSegmentTemplateBased;
        }
        // For VOD manifest if the playbackconfig to enable multi-period for segment template based manifest is false
        else {
            // Return true if the stream has multiple periods and is segment template based
            return isSegmentTemplateBased && periodCount > 1;

        }
    }

    private long getAvailabilityStartTimeFromManifest(final long manifestHandle)
            throws ContentException {
        // Parses the time as UTC. A null or empty value yields the unavailable constant, and
        // unparsable text fails construction with a ContentException.
        final String availabilityStartTimeStr = mManifestJni.getAvailabilityStartTimeUTC(manifestHandle);
        if (!Strings.isNullOrEmpty(availabilityStartTimeStr)) {
            mDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            final Date availabilityStartTime;

            try {
                availabilityStartTime = mDateFormat.parse(availabilityStartTimeStr);
            } catch (ParseException parseException) {
                throw new ContentException(String.format("Error parsing availabilityStartTime %s : %s", availabilityStartTimeStr, parseException));
            }
            return availabilityStartTime.getTime();
        }
        return Manifest.UNAVAILABLE_AVAILABILITY_START_TIME;
    }
}
