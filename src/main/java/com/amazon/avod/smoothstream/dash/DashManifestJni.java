package com.amazon.avod.smoothstream.dash;

import android.util.LongSparseArray;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.smoothstream.manifest.Manifest;
import com.amazon.avod.content.smoothstream.manifest.StreamType;
import com.amazon.avod.media.AudioStreamType;
import com.amazon.avod.media.ExternalFourCCMapper;
import com.amazon.avod.media.VideoStreamType;
import com.amazon.avod.media.framework.config.DashConfig;
import com.amazon.avod.media.framework.libraries.PlaybackNativeLibrariesLoader;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.smoothstream.DashManifestUtil;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.primitives.Ints;

import java.nio.ByteBuffer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Processes dash manifests.
 */
public class DashManifestJni {
    private static final String UTC_TIME_SCHEME_ID_URI = "urn:scte:dash:utc-time";
    /**
     * The native code getMpdType returns for a dynamic MPD.
     */
    private static final int MPD_TYPE_DYNAMIC = 1;
    @Nonnull private final PlaybackNativeLibrariesLoader mLibraryLoader;
    private boolean mInitialized = false;
    public static final int FIRST_PERIOD_INDEX = 0;
    public static final int FIRST_STREAM_INDEX = 0;
    /**
     * Native lookups return 0 for a missing node. Each check*Handle method rejects it.
     */
    public static final long INVALID_HANDLE_VALUE = 0;
    private final Object mSyncObject = new Object();
    //private so can only be accessed via accessor to parse out appropriately
    private final LongSparseArray<Float> mCachedQualityLevelFrameRate;
    /**
     * Ten million 100-nanosecond units make one second. All time conversions here target this
     * scale.
     */
    private static final long HUNDREDS_OF_NANOS_IN_A_SECOND = 10000000;
    @Nonnull private final SimpleDateFormat mRFC_3339_DATE_FORMAT;
    @Nonnull private final DashConfig mDashConfig;

    /**
     * Read once at construction. Later changes to the config are not seen by this instance.
     */
    private final List<String> mValidAtmosSupplementalProperties;

    private static final String RFC_3339_DATE_FORMAT_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    @SuppressWarnings("checkstyle:MemberName")
    public static class BehaviorFlags {
        public static final int MANIFEST_FLAGS_NONE = 0;
        /**
         * Passed straight to the native parse as its flags argument.
         */
        public static final int MANIFEST_FLAGS_VALIDATE_OBJECT_GRAPH = 1;
    }

    /**
     * Must equal the string reported by the native library exactly. It is checked once per
     * instance, on the first parse.
     */
    private static final String EXPECTED_LIBRARY_VERSION = "2.3";

    /**
     * Constructor for DashManifestJni.
     *
     * @param libraryLoader Playback native library loader
     */
    public DashManifestJni(@Nonnull final PlaybackNativeLibrariesLoader libraryLoader) {
        // Uses the shared DashConfig instance. The package-private constructor lets tests inject
        // another one.
        this(libraryLoader, DashConfig.getInstance());
    }

    /**
     * Constructor for DashManifestJni with ability to inject DashConfig.
     *
     * @param libraryLoader Instance of {@link PlaybackNativeLibrariesLoader}
     * @param dashConfig Dash configuration
     */
    DashManifestJni(@Nonnull final PlaybackNativeLibrariesLoader libraryLoader, @Nonnull final DashConfig dashConfig) {
        mLibraryLoader = Preconditions.checkNotNull(libraryLoader);
        mCachedQualityLevelFrameRate = new LongSparseArray<Float>();
        // SimpleDateFormat keeps mutable state. It is only used inside the mSyncObject lock in
        // getPeriodEncodeTimeEpochMillis.
        mRFC_3339_DATE_FORMAT = new SimpleDateFormat(RFC_3339_DATE_FORMAT_PATTERN);
        // The 'Z' in the pattern is a quoted literal, not a zone field, so the parsed text carries
        // no zone of its own. Setting UTC here makes values be read as UTC rather than in the
        // device's zone.
        mRFC_3339_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
        mDashConfig = Preconditions.checkNotNull(dashConfig, "dashConfig");
        mValidAtmosSupplementalProperties = mDashConfig.getValidAtmosSupplementalProperties();
    }

    /**
     * Parse the raw dash manifest data to a {@link Manifest}
     * @param data buffer holding the unparsed MPD file
     *
     * @return manifest object
     * @throws ContentException on native parsing errors
     */
    public Manifest parse(@Nonnull final ByteBuffer data, @Nonnull final DrmScheme drmScheme) throws ContentException {
        // Every native call in this class runs under mSyncObject, so the native parser is only
        // entered by one thread at a time. Java monitors are reentrant, so methods that call other
        // locked methods of this class do not deadlock.
        synchronized (mSyncObject) {
            if (!mInitialized) {
                // Initialization happens inside the lock, so only one thread ever runs it.
                // mInitialized is set only at the end of a successful initialize(). If loading or
                // the version check throws, the next parse call tries again.
                initialize();
            }

            // The flag is chosen from config on every parse call, not cached.
            final int flags = mDashConfig.getIsDashManifestValidateParsedObjectGraphEnabled()
                    ? BehaviorFlags.MANIFEST_FLAGS_VALIDATE_OBJECT_GRAPH : BehaviorFlags.MANIFEST_FLAGS_NONE;
            // The native parser is given nativeBuffer.capacity() as the length. The returned
            // buffer's capacity must therefore equal the number of manifest bytes to parse.
            final ByteBuffer nativeBuffer = Mp4FragmentJni.getDirectByteBuffer(data);
            final long nativeManifestHandle = parse(nativeBuffer, nativeBuffer.capacity(), flags);

            // The returned DashManifest holds the native handle. The handle is freed through
            // releaseManifest.
            return new DashManifest(this, nativeManifestHandle, drmScheme, SmoothStreamingPlaybackConfig.INSTANCE);
        }
    }

    /**
     * Native API to get the number of periods for the given manifest.
     *
     * @param manifestHandle as a long.
     * @return number of periods as int.
     */
    public int getPeriodCount(final long manifestHandle) {
        synchronized (mSyncObject) {
            return DashManifestJni.getMpdPeriodCount(manifestHandle);
        }
    }

    /**
     * Deallocate the manifest object.
     *
     * @param manifestHandle Handle to the manifest object
     */
    public void releaseManifest(final long manifestHandle) {
        synchronized (mSyncObject) {
            // A zero handle means nothing was allocated, so releasing it does nothing.
            if (manifestHandle != INVALID_HANDLE_VALUE) {
                DashManifestJni.release(manifestHandle);
            }
        }
    }

    /**
     * @return true if the manifest represents dynamic content
     */
    public boolean isDynamic(final long manifestHandle) {
        synchronized (mSyncObject) {
            checkManifestHandle(manifestHandle);
            // Any native type code other than MPD_TYPE_DYNAMIC is treated as static.
            return DashManifestJni.getMpdType(manifestHandle) == MPD_TYPE_DYNAMIC;
        }
    }

    /**
     * @return true if the manifest is a pattern template manifest
     */
    public boolean isPattermTemplateManifest(final long manifestHandle) {
        synchronized (mSyncObject) {
            checkManifestHandle(manifestHandle);
            return DashManifestJni.getMpdIsPattermTemplateManifest(manifestHandle);
        }
    }

    /**
     * Get the period handle corresponding to the specified period index.
     *
     * @param manifestHandle Handle to the manifest object
     * @param periodIndex The zero based index of the periods list
     * @return native period handle
     */
    public long getPeriodHandle(final long manifestHandle, final int periodIndex) {
        synchronized (mSyncObject) {
            checkManifestHandle(manifestHandle);
            return DashManifestJni.getMpdPeriod(manifestHandle, periodIndex);
        }
    }

    public long getPeriodStartTime(final long periodHandle) {
        synchronized (mSyncObject) {
            return DashManifestJni.getPeriodStart(periodHandle);
        }
    }

    @Nullable
    public String getPeriodIdString(final long periodHandle) {
        synchronized (mSyncObject) {
            return DashManifestJni.getPeriodId(periodHandle);
        }
    }

    /**
     * Is the manifest encrypted.
     *
     * @param manifestHandle Handle to the manifest object
     * @return True if has one or more protections. False otherwise.
     */
    public boolean isEncrypted(final long manifestHandle) {
        synchronized (mSyncObject) {
            checkManifestHandle(manifestHandle);
            // Only the adaptation set at index 0 of each period is checked for protections. The
            // loop returns on the first period whose first adaptation set has at least one
            // protection.
            for (int periodIndex = 0; periodIndex < getPeriodCount(manifestHandle); ++periodIndex) {
                if (getAdaptationSetProtectionCount(getAvailableStream(manifestHandle, periodIndex, 0)) > 0) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Get the first non-empty default key ID among the protections.
     *
     * @param adaptationSetHandle Handle to the adaptation set object
     * @return String or {@code null} if not present.
     */
    @Nullable
    public String getDefaultKeyId(final long adaptationSetHandle) {
        synchronized (mSyncObject) {
            checkStreamHandle(adaptationSetHandle);
            final int protectionCount = getAdaptationSetProtectionCount(adaptationSetHandle);
            for (int protectionIndex = 0; protectionIndex < protectionCount; ++protectionIndex) {
                final long protectionHandle = getAdaptationSetProtection(adaptationSetHandle, protectionIndex);
                final String defaultKid = getProtectionDefaultKid(protectionHandle);
                // Protections whose default KID is null or empty are skipped. The first non-empty
                // one, in native protection order, is returned.
                if (!Strings.isNullOrEmpty(defaultKid)) {
                    return defaultKid;
                }
            }
            return null;
        }
    }

    /**
     * Get the number of available streams within the specified period.
     *
     * @param manifestHandle Handle to the manifest object
     * @param periodIndex The zero based index of a Period from the manifest object
     * @return The number of available streams. e.g. video, audio, sub, etc. if there are any, 0 if there are none
     *         or if the period index does not lie inside of the manifest
     */
    public int getAvailableStreamCount(final long manifestHandle, final int periodIndex) {
        synchronized (mSyncObject) {
            checkManifestHandle(manifestHandle);
            int pPeriodCount = getMpdPeriodCount(manifestHandle);
            // Out-of-range period indexes at or past the count return 0 streams instead of
            // reaching native code. This covers a manifest with no periods.
            if (pPeriodCount == 0 || periodIndex >= pPeriodCount) {
                return 0;
            }
            final long periodHandle = getMpdPeriod(manifestHandle, periodIndex);
            return getPeriodAdaptationSetCount(periodHandle);
        }
    }

    /**
     * Get the duration of the content described by the manifest.
     * <b>WARNING</b> this is always kept in timescale of 10,000,000
     *
     * @param manifestHandle Handle to the manifest object
     * @return Duration in time scale
     */
    public long getManifestDuration(final long manifestHandle) {
        synchronized (mSyncObject) {
            checkManifestHandle(manifestHandle);
            return DashManifestJni.getMpdMediaPresentationDuration(manifestHandle);
        }
    }

    public long getTimeShiftBufferDepth(final long manifestHandle) {
        synchronized (mSyncObject) {
            checkManifestHandle(manifestHandle);
            return DashManifestJni.getMpdTimeShiftBufferDepth(manifestHandle);
        }
    }

    @Nullable
    public String getAvailabilityStartTimeUTC(final long manifestHandle) {
        synchronized (mSyncObject) {
            checkManifestHandle(manifestHandle);
            return getMpdAvailabilityStartTime(manifestHandle);
        }
    }

    /**
     * The FrontMargin is effectively the opposite of the Manifest's suggested presentation delay.
     * It is an offset from the currently broadcast live frame to the frame that we should start
     * playback from at live edges. This value is only relevant for live playback.
     * <b>WARNING</b> this is always kept in timescale of 10,000,000
     *
     * @param manifestHandle Handle to the manifest object
     * @return The FrontMargin in time scale
     */
    public long getFrontMargin(final long manifestHandle) {
        synchronized (mSyncObject) {
            checkManifestHandle(manifestHandle);
            return DashManifestJni.getMpdSuggestedPresentationDelay(manifestHandle);
        }
    }

    public long getMinimumUpdatePeriod(final long manifestHandle) {
        synchronized (mSyncObject) {
            checkManifestHandle(manifestHandle);
            return DashManifestJni.getMpdMinimumUpdatePeriod(manifestHandle);
        }
    }

    /**
     * Get an adaptation set handle by period index and ordered adaptation set index.
     * <p> NOTE: Manifest authors are free to put an adaptation set in any order they wish so it
     * might not necessarily be true that the first file adaptation set is index 0, the second is index 1, etc.
     * In addition the adaptation sets may appear in a different logical order that the manifest, depending on
     * the implementation of the native parser. It is suggested that you check the mime type of an adaptation
     * set to see what sort of content you have received. For example, the mime type of a video adaptation set
     * will always be "video/mp4" and the mime type of an audio adaptation set will always be "audio/mp4". All
     * video and audio adaptation sets will be of these types. There may be a variety of other mime types for
     * content such as closed captions.
     *
     * @param manifestHandle Handle to the manifest
     * @param periodIndex The zero based period index
     * @param adaptationSetIndex The zero based adaptation set index
     * @return Native adaptation set handle
     */
    public long getAvailableStream(final long manifestHandle, final int periodIndex, final int adaptationSetIndex) {
        synchronized (mSyncObject) {
            checkManifestHandle(manifestHandle);
            // Returns the invalid handle (0) for a manifest without periods. Any check*Handle call
            // made with it afterwards fails.
            if (getMpdPeriodCount(manifestHandle) == 0) {
                return 0;
            }
            final long pPeriod = getMpdPeriod(manifestHandle, periodIndex);
            return DashManifestJni.getPeriodAdaptationSet(pPeriod, adaptationSetIndex);
        }
    }

    /**
     * Obtain the protection header of the manifest for the given DRM scheme.
     *
     * @param manifestHandle Handle to the manifest
     * @param drmScheme DRM Scheme
     * @return The protection header
     */
    public String getProtectionHeader(final long manifestHandle, @Nonnull final DrmScheme drmScheme) {
        synchronized (mSyncObject) {
            checkManifestHandle(manifestHandle);
            // The playready flag is true only for DrmScheme.PLAYREADY; every other scheme passes
            // false. hexEncode is always false here.
            return DashManifestJni.getPssh(manifestHandle, drmScheme == DrmScheme.PLAYREADY, false);
        }
    }

    /**
     * Determines whether an adaptation set denotes a video, audio, subtitle, or unsupported stream,
     * based on its mime type.
     *
     * @param adaptationSetHandle Handle to adaptation set
     * @return Stream type
     */
    public StreamType getStreamIndexType(final long adaptationSetHandle) {
        synchronized (mSyncObject) {
            checkStreamHandle(adaptationSetHandle);
            return getAdaptationSetType(adaptationSetHandle);
        }
    }

    /**
     * Get the number of media representations of this set. (ie. the quality levels)
     *
     * @param adaptationSetHandle Handle to adaptation set
     * @return Number of levels
     */
    public int getStreamQualityLevelCount(final long adaptationSetHandle) {
        synchronized (mSyncObject) {
            checkStreamHandle(adaptationSetHandle);
            return DashManifestJni.getAdaptationSetRepresentationCount(adaptationSetHandle);
        }
    }

    /**
     * Get the quality level object handle
     *
     * @param adaptationSetHandle Handle to adaptation set
     * @param qualityLevelIndex The quality level index of interest
     * @return Handle to quality level object
     */
    public long getStreamQualityLevel(final long adaptationSetHandle, final int qualityLevelIndex) {
        synchronized (mSyncObject) {
            checkStreamHandle(adaptationSetHandle);
            return DashManifestJni.getAdaptationSetRepresentation(adaptationSetHandle, qualityLevelIndex);
        }
    }

    /**
     * Get the stream language
     *
     * @param adaptationSetHandle Handle to adaptation set
     * @return Language as String
     */
    public String getStreamLanguage(final long adaptationSetHandle) {
        synchronized (mSyncObject) {
            checkStreamHandle(adaptationSetHandle);
            return DashManifestJni.getAdaptationSetLanguage(adaptationSetHandle);
        }
    }

    public String getStreamAudioTrackId(final long adaptationSetHandle) {
        synchronized (mSyncObject) {
            checkStreamHandle(adaptationSetHandle);
            return DashManifestJni.getAdaptationSetAudioTrackId(adaptationSetHandle);
        }
    }

    /**
     * Get the stream timescale for the stream from a segment list source i.e. a sidx box
     *
     * @param adaptationSetHandle Handle to adaptation set
     * @return TimeScale or 0 if with error
     */
    public long getStreamTimeScaleFromSegmentList(final long adaptationSetHandle) {
        synchronized (mSyncObject) {
            checkStreamHandle(adaptationSetHandle);
            // Only the first representation (index 0) is read. Its segment list stands for the
            // whole adaptation set.
            long representationHandle = DashManifestJni.getAdaptationSetRepresentation(adaptationSetHandle, 0);
            if (representationHandle == 0) {
                return 0;
            }
            final long segmentListHandle = DashManifestJni.getRepresentationSegmentList(representationHandle);
            if (segmentListHandle == 0) {
                return 0;
            }
            return DashManifestJni.getSegmentListTimescale(segmentListHandle);
        }
    }

    /**
     * Is adaptation set based on segment list, i.e. a sidx box
     *
     * @param adaptationSetHandle Handle to adaptation set
     * @return The boolean indicating whether streams is based on segment list
     */
    public boolean isSegmentListBased(final long adaptationSetHandle) {
        synchronized (mSyncObject) {
            checkStreamHandle(adaptationSetHandle);
            boolean result = false;
            final long representationHandle = getAdaptationSetRepresentation(adaptationSetHandle, 0);
            // Unlike the other first-representation lookups, which return 0, this one throws
            // IllegalStateException when the adaptation set has no representation.
            Preconditions.checkState(representationHandle != 0, "Invalid representation handle");
            long segmentRepresentationHandle = getRepresentationSegmentList(representationHandle);
            if (0 != segmentRepresentationHandle) {
                result = true;
            }
            return result;
        }
    }

    /**
     * Is adaptation set based on segment template, i.e. a SegmentTemplate element which is equivalent't to m4s
     *
     * @param adaptationSetHandle Handle to adaptation set
     * @return The boolean indicating whether streams is based on segment template
     */
    public boolean isSegmentTemplateBased(final long adaptationSetHandle) {
        // The plain negation of isSegmentListBased. A representation with neither a segment list
        // nor a segment template therefore counts as template based, and one with no
        // representation throws.
        return !isSegmentListBased(adaptationSetHandle);
    }

    public int getStreamChunkCountFromSegmentList(final long adaptationSetHandle) {
        synchronized (mSyncObject) {
            checkStreamHandle(adaptationSetHandle);
            long representationHandle = DashManifestJni.getAdaptationSetRepresentation(adaptationSetHandle, 0);
            if (representationHandle == 0) {
                return 0;
            }
            final long segmentListHandle = DashManifestJni.getRepresentationSegmentList(representationHandle);
            if (segmentListHandle == 0) {
                return 0;
            }
            return DashManifestJni.getSegmentListMediaRangeCount(segmentListHandle);
        }
    }

    public int getStreamChunkCountFromSegmentTemplate(final long adaptationSetHandle) {
        synchronized (mSyncObject) {
            checkStreamHandle(adaptationSetHandle);
            long representationHandle = DashManifestJni.getAdaptationSetRepresentation(adaptationSetHandle, 0);
            if (representationHandle == 0) {
                return 0;
            }
            final long segmentTemplateHandle = DashManifestJni.getRepresentationSegmentTemplate(representationHandle);
            if (segmentTemplateHandle == 0) {
                return 0;
            }
            return DashManifestJni.getSegmentTimelineChunkCount(segmentTemplateHandle);
        }
    }

    /**
     * We will get duration for a fragment in 100-nanosecond intervals
     *
     * @param segmentDurationsHandle Handle to segment durations object
     * @param segmentIndex segment index in the durations array
     * @return The fragment duration in 100-nanoseconds
     */
    public long getStreamChunkDurationFromSegmentDurations(final long segmentDurationsHandle, final int segmentIndex) {
        synchronized (mSyncObject) {
            Preconditions.checkState(segmentDurationsHandle != INVALID_HANDLE_VALUE, "Invalid segment durations handle");
            int timescale = DashManifestJni.getSegmentDurationsTimescale(segmentDurationsHandle);
            // Rejects a zero or negative timescale with IllegalArgumentException before it is used
            // as a divisor.
            Preconditions.checkArgument(timescale > 0, "timescale");
            long duration = DashManifestJni.getSegmentDuration(segmentDurationsHandle, segmentIndex);
            // Converts from the native timescale to 100-nanosecond units in double precision.
            // Multiplying the long directly by 10,000,000 would overflow for large values: 1e12
            // ticks times 1e7 is 1e19, which is above Long.MAX_VALUE. The cast truncates toward
            // zero. For example, a duration of 96000 at timescale 48000 is 2 s, or 20,000,000. A
            // duration of 1001 at timescale 30000 gives 333,666.67, which becomes 333,666.
            return (long)(((double)duration / (double)timescale) * HUNDREDS_OF_NANOS_IN_A_SECOND);
        }
    }

    /**
     * We will get the timestamp for a fragment in 100-nanosecond intervals
     *
     * @param adaptationSetHandle Handle to adaptation set object
     * @param segmentIndex segment index in the segment timeline
     * @return The fragment timestamp in 100-nanoseconds
     */
    public long getStreamChunkTimeStampFromSegmentTemplate(final long adaptationSetHandle, final int segmentIndex) {
        synchronized (mSyncObject) {
            checkStreamHandle(adaptationSetHandle);
            long representationHandle =
                    DashManifestJni.getAdaptationSetRepresentation(adaptationSetHandle, 0);
            if (representationHandle == 0) {
                return 0;
            }
            final long segmentHandle = DashManifestJni.getRepresentationSegmentTemplate(representationHandle);
            if (segmentHandle == 0) {
                return 0;
            }
            final int timescale = DashManifestJni.getSegmentTemplateTimescale(segmentHandle);
            long timestamp = DashManifestJni.getSegmentTimelineTime(segmentHandle, segmentIndex);
            // Converts a timeline time to 100-nanosecond units as above. For example, 180000 at
            // timescale 90000 is 2 s, or 20,000,000.
            return (long)(((double)timestamp / (double)timescale) * HUNDREDS_OF_NANOS_IN_A_SECOND);
        }
    }

    public long getStreamChunkTimeOffsetFromSegmentTemplate(final long adaptationSetHandle, final int segmentIndex) {
        synchronized (mSyncObject) {
            checkStreamHandle(adaptationSetHandle);
            long representationHandle = DashManifestJni.getAdaptationSetRepresentation(adaptationSetHandle, 0);
            if (representationHandle == 0) {
                return 0;
            }
            final long segmentHandle = DashManifestJni.getRepresentationSegmentTemplate(representationHandle);
            if (segmentHandle == 0) {
                return 0;
            }
            final int timescale = DashManifestJni.getSegmentTemplateTimescale(segmentHandle);
            long timeOffset = DashManifestJni.getSegmentTimelineTimeOffset(segmentHandle, segmentIndex);
            // Same conversion for the timeline offset. An offset of 45000 at timescale 90000 gives
            // 5,000,000.
            return (long)(((double)timeOffset / (double)timescale) * HUNDREDS_OF_NANOS_IN_A_SECOND);
        }
    }

    public long getSegmentDurationsHandle(final long adaptationSetHandle) {
        synchronized (mSyncObject) {
            checkStreamHandle(adaptationSetHandle);
            return DashManifestJni.getAdaptationSetSegmentDurations(adaptationSetHandle);
        }
    }

    public long getStreamChunkTimestamp(final long segmentDurationsHandle, final int segmentIndex) {
        synchronized (mSyncObject) {
            Preconditions.checkState(segmentDurationsHandle != INVALID_HANDLE_VALUE, "Invalid segment durations handle");
            int timescale = DashManifestJni.getSegmentDurationsTimescale(segmentDurationsHandle);
            // Guards the division below in the same way as the duration lookup does.
            Preconditions.checkArgument(timescale > 0, "timescale");
            long timestamp = DashManifestJni.getSegmentDurationTimestamp(segmentDurationsHandle, segmentIndex);
            // A timestamp of 450000 at timescale 90000 is 5 s, or 50,000,000.
            return (long)(((double)timestamp / (double)timescale) * HUNDREDS_OF_NANOS_IN_A_SECOND);
        }
    }

    public long getStreamChunkDurationFromSegmentTemplate(final long adaptationSetHandle, final int segmentIndex) {
        synchronized (mSyncObject) {
            checkStreamHandle(adaptationSetHandle);
            long representationHandle =
                    DashManifestJni.getAdaptationSetRepresentation(adaptationSetHandle, 0);
            if (representationHandle == 0) {
                return 0;
            }
            final long segmentHandle = DashManifestJni.getRepresentationSegmentTemplate(representationHandle);
            if (segmentHandle == 0) {
                return 0;
            }
            final int timescale = DashManifestJni.getSegmentTemplateTimescale(segmentHandle);
            long duration = DashManifestJni.getSegmentTimelineDuration(segmentHandle, segmentIndex);
            // A duration of 48048 at timescale 24000 is 2.002 s, or 20,020,000.
            return (long)(((double)duration / (double)timescale) * HUNDREDS_OF_NANOS_IN_A_SECOND);
        }
    }

    /**
     * Get the byte ranges for a chunk / fragment.
     *
     * @param adaptationSetHandle Handle to adaptation set object
     * @param segmentIndex segment index to get byte ranges of
     * @param rangeIndex byte range target
     * @return string of the byte range
     */
    public String getStreamChunkRange(final long adaptationSetHandle, final int segmentIndex, final int rangeIndex) {
        synchronized (mSyncObject) {
            checkStreamHandle(adaptationSetHandle);
            return DashManifestJni.getRange(adaptationSetHandle, segmentIndex, rangeIndex);
        }
    }

    /**
     * Get the size for a chunk / fragment.
     *
     * @param adaptationSetHandle Handle to adaptation set object
     * @param segmentIndex segment index to get byte ranges of
     * @param rangeIndex byte range target
     * @return the size as long
     */
    public long getStreamChunkSize(final long adaptationSetHandle, final int segmentIndex, final int rangeIndex) {
        synchronized (mSyncObject) {
            checkStreamHandle(adaptationSetHandle);
            return DashManifestJni.getFragmentSize(adaptationSetHandle, segmentIndex, rangeIndex);
        }
    }

    /**
     * Get the content display aspect ratio defined at the AdaptationSet.
     *
     * @param adaptationSetHandle Handle to adaptation set object
     * @return Aspect ratio as double
     */
    public double getStreamDisplayAspectRatio(final long adaptationSetHandle) {
        // Parsing of the aspect ratio string is left to DashManifestUtil.
        return DashManifestUtil.convertAspectRatioStringToDouble(getAdaptationSetAspectRatio(adaptationSetHandle));
    }

    /**
     * Get the quality level's bitrate
     *
     * @param qualityLevelHandle Handle to quality level object
     * @return Bitrate as bps
     */
    public int getQualityLevelBitrate(final long qualityLevelHandle) {
        synchronized (mSyncObject) {
            checkQualityLevelHandle(qualityLevelHandle);
            return DashManifestJni.getRepresentationBandwidth(qualityLevelHandle);
        }
    }

    /**
     * Get the quality levels codec's fourcc
     *
     * @param qualityLevelHandle Handle to quality level object
     * @return codec's fourcc, or null for unsupported codecs
     */
    public String getQualityLevelFourCC(final long qualityLevelHandle) {
        synchronized (mSyncObject) {
            checkQualityLevelHandle(qualityLevelHandle);
            final String codecs = DashManifestJni.getRepresentationCodecs(qualityLevelHandle);
            final int propCount = getSupplementalPropertyCount(qualityLevelHandle);

            final List<SupplementalProperty> props = Lists.newArrayList();
            // Properties lacking a scheme or a value come back null and are left out. The list
            // holds only complete properties.
            for (int propIndex = 0; propIndex < propCount; propIndex++) {
                final SupplementalProperty prop = getSupplementalProperty(qualityLevelHandle, propIndex);
                if (prop != null) {
                    props.add(prop);
                }
            }
            // A null codecs string from native code fails the null check in convertCodecToFourCC.
            return convertCodecToFourCC(codecs, props);
        }
    }

    /**
     * Does the track denote HDR.
     *
     * @param qualityLevelHandle handle to the quality level
     * @return true if the track reports an HDR codec
     */
    public boolean isHdr(final long qualityLevelHandle) {
        final String codecs;
        synchronized (mSyncObject) {
            checkQualityLevelHandle(qualityLevelHandle);
            // Only the native read needs the lock. The string test below runs outside it.
            codecs = DashManifestJni.getRepresentationCodecs(qualityLevelHandle);
        }
        return isHdr(codecs);
    }

    boolean isHdr(@Nullable final String codecs) {
        if (codecs == null) {
            return false;
        } else {
            // Look for HDR HEVC codecs
            final String codecsLocaseAware = codecs.toLowerCase();
            // HDR means an HEVC codec string with the profile 2 prefix ("hev1.2." or "hvc1.2."),
            // or "dvhe" anywhere in the string. "hvc1.2.4.L150.90" is HDR and "hvc1.1.6.L93.90" is
            // not.
            return codecsLocaseAware.contains("hev1.2.") || codecsLocaseAware.contains("hvc1.2.") || codecsLocaseAware.contains("dvhe");
        }
    }


    /**
     * Get the codec private data as base64 encoded string
     *
     * @param qualityLevelHandle Handle to quality level object
     * @return String of data
     */
    public String getQualityLevelCodecData(final long qualityLevelHandle) {
        synchronized (mSyncObject) {
            // Validates the handle inline with the same rule as checkQualityLevelHandle.
            Preconditions.checkState(qualityLevelHandle != INVALID_HANDLE_VALUE, "Invalid quality level handle");
            return DashManifestJni.getRepresentationCodecPrivateData(qualityLevelHandle);
        }
    }

    /**
     * FrameRate of the quality level, cached per quality level handle.
     *
     * @param qualityLevelHandle quality level to look up
     * @return null if value not available from the representation, else the float rate
     */
    @Nullable
    Float getQualityLevelFrameRate(final long qualityLevelHandle) {
        synchronized (mSyncObject) {
            Preconditions.checkState(qualityLevelHandle != INVALID_HANDLE_VALUE, "Invalid quality level handle");
            // The cache is keyed by native quality level handle. A missing key means the rate has
            // not been looked up yet. When the representation has no frame rate, nothing is
            // cached. Every later call then asks native again and returns null.
            if (mCachedQualityLevelFrameRate.indexOfKey(qualityLevelHandle) < 0) {
                final String rate = DashManifestJni.getRepresentationFrameRate(qualityLevelHandle);
                if (!Strings.isNullOrEmpty(rate)) {
                    //parse out numerator / denominator
                    final String[] parts = rate.split("/");
                    // Parses a frame rate given as a fraction or a plain number. "30000/1001"
                    // caches about 29.97, and "25" caches 25.0. A denominator of "0" is ignored
                    // rather than divided by, so "24/0" caches 24.0. Text that is not numeric
                    // makes Float.valueOf throw NumberFormatException out of this method.
                    if ((parts.length > 1) && (!parts[1].equals("0"))) {
                        mCachedQualityLevelFrameRate.append(qualityLevelHandle, Float.valueOf(parts[0]) / Float.valueOf(parts[1]));
                    } else {
                        mCachedQualityLevelFrameRate.append(qualityLevelHandle, Float.valueOf(parts[0]));
                    }
                }
            }
            return mCachedQualityLevelFrameRate.get(qualityLevelHandle);
        }
    }

    /**
     * Get aspect ratio at storage level.
     *
     * @param qualityLevelHandle Handle to quality level object
     * @return Aspect ratio as a String
     */
    public String getQualityStorageAspectRatio(final long qualityLevelHandle) {
        synchronized (mSyncObject) {
            checkQualityLevelHandle(qualityLevelHandle);
            return DashManifestJni.getRepresentationStorageAspectRatio(qualityLevelHandle);
        }
    }

    public int getQualityLevelNalUnitLengthField(final long qualityLevelHandle) {
        synchronized (mSyncObject) {
            checkQualityLevelHandle(qualityLevelHandle);
            return 0;
        }
    }

    public int getQualityLevelMaxWidth(final long qualityLevelHandle) {
        synchronized (mSyncObject) {
            checkQualityLevelHandle(qualityLevelHandle);
            return DashManifestJni.getRepresentationWidth(qualityLevelHandle);
        }
    }

    public int getQualityLevelMaxHeight(final long qualityLevelHandle) {
        synchronized (mSyncObject) {
            checkQualityLevelHandle(qualityLevelHandle);
            return DashManifestJni.getRepresentationHeight(qualityLevelHandle);
        }
    }

    public int getQualityLevelAudioTag(final long qualityLevelHandle) {
        synchronized (mSyncObject) {
            checkQualityLevelHandle(qualityLevelHandle);
            return 0;
        }
    }

    public int getQualityLevelNumChannels(final long qualityLevelHandle) {
        final String data = getAudioChannelConfiguration(qualityLevelHandle);
        if (data == null) {
            return 0;
        }
        try {
            // A configuration value that is not a decimal integer gives 0 channels, the same as a
            // missing configuration.
            return Integer.parseInt(data);
        } catch (final NumberFormatException ex) {
            return 0;
        }
    }

    @Nullable
    public String getAudioChannelConfiguration(final long qualityLevelHandle) {
        synchronized (mSyncObject) {
            checkQualityLevelHandle(qualityLevelHandle);
            long channelConfigHandle = getRepresentationAudioChannelConfiguration(qualityLevelHandle);
            // A zero handle means the representation has no channel configuration.
            if (channelConfigHandle == 0) {
                return null;
            }
            return DashManifestJni.getAudioChannelConfigurationValue(channelConfigHandle);
        }
    }

    private int getSupplementalPropertyCount(final long qualityLevelHandle) {
        synchronized (mSyncObject) {
            checkQualityLevelHandle(qualityLevelHandle);
            return DashManifestJni.getRepresentationSupplementalPropertyCount(qualityLevelHandle);
        }
    }

    @Nullable
    private SupplementalProperty getSupplementalProperty(final long adaptationSetHandle, final int index) {
        synchronized (mSyncObject) {
            // Called with a quality level handle from getQualityLevelFourCC. The check only
            // rejects zero.
            checkStreamHandle(adaptationSetHandle);
            long supHandle = getRepresentationSupplementalProperty(adaptationSetHandle, index);
            if (supHandle == 0) {
                return null;
            }
            final String schemaIdUri = DashManifestJni.getSupplementalPropertySchemeIdUri(supHandle);
            final String value = DashManifestJni.getSupplementalPropertyValue(supHandle);
            // A property is returned only when both the scheme and the value are present;
            // otherwise the caller skips it.
            if ((schemaIdUri != null) && (value != null)) {
                return new SupplementalProperty(schemaIdUri, value);
            } else {
                return null;
            }
        }
    }

    /**
     * Retrieves the period encode UTC time in milliseconds from the period's utc-time supplemental property.
     * If not present, then -1 is returned.
     * @param periodHandle native period handle
     * @return period encode utc time in milliseconds or -1 if no parsable utc time is present in period.
     */
    public long getPeriodEncodeTimeEpochMillis(final long periodHandle) {
        synchronized (mSyncObject) {
            checkPeriodHandle(periodHandle);
            int propertyCount = getSupplementalPropertyCountFromPeriod(periodHandle);
            for (int index = 0; index < propertyCount; index++) {
                final SupplementalProperty supPropertyHandle =
                        getSupplementalPropertyFromPeriod(periodHandle, index);
                if(supPropertyHandle == null) {
                    continue;
                }
                // The first utc-time property that parses wins. The scheme match ignores case. A
                // value that fails to parse is logged and the loop moves on to later properties.
                // -1 is returned only when none parse. SimpleDateFormat.parse(String) needs the
                // text to match the pattern up to the literal Z, but ignores any trailing text.
                if (supPropertyHandle.getSchemeIdUri().equalsIgnoreCase(UTC_TIME_SCHEME_ID_URI)) {
                    try {
                        return mRFC_3339_DATE_FORMAT.parse(supPropertyHandle.getValue()).getTime();
                    } catch (ParseException e) {
                        DLog.exceptionf(e, "Exception while parsing period encode utc time: ");
                    }
                }
            }
            return -1;
        }
    }

    private int getSupplementalPropertyCountFromPeriod(final long periodHandle) {
        synchronized (mSyncObject) {
            checkPeriodHandle(periodHandle);
            return DashManifestJni.getPeriodSupplementalPropertyCount(periodHandle);
        }
    }

    @Nullable
    private SupplementalProperty getSupplementalPropertyFromPeriod(
            final long periodHandle, final int index
    ) {
        synchronized (mSyncObject) {
            checkPeriodHandle(periodHandle);
            long supPropertyHandle =
                    getPeriodSupplementalProperty(periodHandle, index);
            if (supPropertyHandle == 0) {
                return null;
            }
            final String schemaIdUri =
                    DashManifestJni.getSupplementalPropertySchemeIdUri(supPropertyHandle);
            final  String value =
                    DashManifestJni.getSupplementalPropertyValue(supPropertyHandle);
            // Same rule as for representation properties: both the scheme and the value must be
            // present.
            if ((schemaIdUri != null) && (value != null)) {
                return new SupplementalProperty(schemaIdUri, value);
            } else {
                return null;
            }
        }
    }

    /**
     * Get the quality level timeScale from segment list i.e. sidx box, based off representation's segmentlist.
     *
     * @param qualityLevelHandle Handle to quality level object
     * @return Timescale, or 0 if there is no segment list
     */
    public long getQualityLevelTimeScale(final long qualityLevelHandle) {
        synchronized (mSyncObject) {
            checkQualityLevelHandle(qualityLevelHandle);
            final long segmentListHandle = DashManifestJni.getRepresentationSegmentList(qualityLevelHandle);
            if (segmentListHandle == 0) {
                // Returns 0 when there is no segment list, so a 0 result must not be used as a
                // divisor.
                return 0;
            }
            return DashManifestJni.getSegmentListTimescale(segmentListHandle);
        }
    }

    public long getQualityLevelTimeScaleFromSegmentTemplate(final long qualityLevelHandle) {
        synchronized (mSyncObject) {
            checkQualityLevelHandle(qualityLevelHandle);
            final long segmentTemplateHandle =
                    DashManifestJni.getRepresentationSegmentTemplate(qualityLevelHandle);
            if (segmentTemplateHandle == 0) {
                // Returns 0 when there is no segment template.
                return 0;
            }
            return DashManifestJni.getSegmentTemplateTimescale(segmentTemplateHandle);
        }
    }

    public int getQualityLevelSampleRate(final long qualityLevelHandle) {
        synchronized (mSyncObject) {
            checkQualityLevelHandle(qualityLevelHandle);
            return DashManifestJni.getRepresentationAudioSamplingRate(qualityLevelHandle);
        }
    }

    public int getQualityLevelBitsPerSample(final long qualityLevelHandle) {
        synchronized (mSyncObject) {
            checkQualityLevelHandle(qualityLevelHandle);
            return 0;
        }
    }

    /**
     * Get the nullable base URL
     *
     * @param qualityLevelHandle Handle to quality level object
     * @return String base URL object if it's specified
     */
    public String getBaseUrlFromRepresentation(final long qualityLevelHandle) {
        synchronized (mSyncObject) {
            checkQualityLevelHandle(qualityLevelHandle);
            return DashManifestJni.getRepresentationBaseUrl(qualityLevelHandle);
        }
    }

    /**
     * Get media template string from the segment template of the quality level handle, empty if not found
     *
     * @param qualityLevelHandle Handle to quality level object
     * @return Media template as string
     */
    public String getMediaFromSegmentTemplate(final long qualityLevelHandle) {
        synchronized (mSyncObject) {
            checkQualityLevelHandle(qualityLevelHandle);
            final long segmentTemplateHandle = DashManifestJni.getRepresentationSegmentTemplate(qualityLevelHandle);
            if (segmentTemplateHandle == 0) {
                // Returns an empty string, not null, when the representation has no segment
                // template.
                return "";
            }
            return DashManifestJni.getSegmentTemplateMedia(segmentTemplateHandle);
        }
    }

    /**
     * Get the quality level's initRange from segment list (i.e. sidx)
     *
     * @param qualityLevelHandle Handle to quality level object
     * @return InitRange string of form {@code begin-end} or empty if there is no segment list
     */
    public String getQualityLevelInitRange(final long qualityLevelHandle) {
        synchronized (mSyncObject) {
            checkQualityLevelHandle(qualityLevelHandle);
            final long segmentListHandle = DashManifestJni.getRepresentationSegmentList(qualityLevelHandle);
            if (segmentListHandle == 0) {
                return "";
            }
            // The init range formats as "begin-end". Begin 0 and end 1234 give "0-1234".
            return String.format(
                    "%d-%d",
                    DashManifestJni.getSegmentListInitRangeBegin(segmentListHandle),
                    DashManifestJni.getSegmentListInitRangeEnd(segmentListHandle));
        }
    }

    /**
     * Get initialization from segment template
     *
     * @param qualityLevelHandle Handle to quality level
     * @return Initialization as string
     */
    public String getInitializationFromSegmentTemplate(final long qualityLevelHandle) {
        synchronized (mSyncObject) {
            checkQualityLevelHandle(qualityLevelHandle);
            final long segmentTemplateHandle = DashManifestJni.getRepresentationSegmentTemplate(qualityLevelHandle);
            if (segmentTemplateHandle == 0) {
                // Same empty-string result when there is no segment template.
                return "";
            }
            return DashManifestJni.getSegmentTemplateInitialization(segmentTemplateHandle);
        }
    }

    /**
     * Get the quality level chunk startnumber
     *
     * @param qualityLevelHandle Handle to quality level
     * @return StartNumber value, or 0 if there is no segment template
     */
    public int getQualityLevelChunkStartNumber(final long qualityLevelHandle) {
        synchronized (mSyncObject) {
            checkQualityLevelHandle(qualityLevelHandle);
            final long segmentTemplateHandle = DashManifestJni.getRepresentationSegmentTemplate(qualityLevelHandle);
            if (segmentTemplateHandle == 0) {
                // Returns 0 when there is no segment template, which cannot be told apart from an
                // explicit start number of 0.
                return 0;
            }
            return DashManifestJni.getSegmentTemplateStartNumber(segmentTemplateHandle);
        }
    }

    public int getQualityLevelInitFragmentSize(final long qualityLevelHandle) {
        synchronized (mSyncObject) {
            checkQualityLevelHandle(qualityLevelHandle);
            final long segmentHandle = DashManifestJni.getRepresentationSegmentList(qualityLevelHandle);
            if (segmentHandle == 0) {
                // Returns -1, not 0, when there is no segment list, so callers can tell "no list"
                // from a zero size.
                return -1;
            }
            final long begin = DashManifestJni.getSegmentListInitRangeBegin(segmentHandle);
            final long end = DashManifestJni.getSegmentListInitRangeEnd(segmentHandle);
            // Init ranges are inclusive byte offsets, so begin 0 and end 999 give 1000 bytes.
            // Ints.checkedCast throws IllegalArgumentException if the size does not fit in an int.
            return Ints.checkedCast(end - begin + 1);
        }
    }

    /**
     * Retrieve {@link AssetIdentifier} object from given period handle.
     * @param periodHandle native period handle
     * @return AssetIdentifier object or null if creation fails due to missing values.
     */
    @Nullable
    public AssetIdentifier getAssetIdentifier(final long periodHandle) {
        synchronized (mSyncObject) {
            final String assetIdSchemeIdUri = getPeriodPeriodAssetIdentifierSchemeIdUri(periodHandle);
            final String assetIdValue = getPeriodPeriodAssetIdentifierValue(periodHandle);
            // Both the scheme and the value must be present; otherwise there is no identifier.
            if (assetIdSchemeIdUri != null && assetIdValue != null) {
                return new AssetIdentifier(periodHandle, assetIdSchemeIdUri, assetIdValue);
            } else {
                return null;
            }
        }
    }

    /**
     * The BaseUrl for a segment should be picked in the following order:
     * 1. From AdaptationSet
     * 2. From Period
     * 3. From MPD
     *
     * @param manifestHandle Native handle to the manifest
     * @param periodHandle Native handle to the period
     * @param adaptationSetHandle Native handle to the adaptationsetHandle
     * @return BaseUrl if available else {@code null}
     */
    @Nullable
    String getBaseUrl(
           final long manifestHandle, final long periodHandle, final long adaptationSetHandle) {
        // An empty string counts as absent at the AdaptationSet and Period levels. The MPD value
        // is returned as is, even when it is null or empty.
        synchronized (mSyncObject) {
            final String adaptationSetBaseUrl = getAdaptationSetBaseUrl(adaptationSetHandle);
            if (!Strings.isNullOrEmpty(adaptationSetBaseUrl)) {
                // Logs which level supplied the BaseUrl.
                DLog.devf("BaseUrl from AdaptationSet %s", adaptationSetBaseUrl);
                return adaptationSetBaseUrl;
            }
            final String periodBaseUrl = getPeriodBaseUrl(periodHandle);
            if (!Strings.isNullOrEmpty(periodBaseUrl)) {
                DLog.devf("BaseUrl from Period %s", periodBaseUrl);
                return periodBaseUrl;
            }
            final String mpdBaseUrl = getMpdBaseUrl(manifestHandle);
            DLog.devf("BaseUrl from MPD %s", mpdBaseUrl);
            return mpdBaseUrl;
        }
    }

    @Nullable
    String convertCodecToFourCC(@Nonnull final String codec, @Nonnull final List<SupplementalProperty> props) {
        Preconditions.checkNotNull(codec, "codec");
        Preconditions.checkNotNull(props, "supplementalPropertyList");
        final String lowercaseCodec = codec.toLowerCase(Locale.getDefault());

        AudioStreamType audioStreamType = ExternalFourCCMapper.INSTANCE.mapAudioCodecToStreamType(lowercaseCodec);
        if (audioStreamType != null) {
            // Only DDP can be promoted to ATMOS. Every other audio type returns its own FourCC
            // unchanged, and DDP with no matching property stays DDP.
            if (audioStreamType == AudioStreamType.DDP) {
                for (final SupplementalProperty prop : props) {
                    final String tag = String.format("%s,%s",
                            prop.getSchemeIdUri(),
                            prop.getValue());
                    DLog.devf("DD+ track supplemental property tag: %s", tag);
                    for (final String validStr : mValidAtmosSupplementalProperties) {
                        // The tag is "schemeIdUri,value" and is matched as a substring of each
                        // configured entry, not by equality. One match turns DDP into ATMOS. The
                        // outer loop then stops as well, so later properties are not examined.
                        if (validStr.contains(tag)) {
                            audioStreamType = AudioStreamType.ATMOS;
                            break;
                        }
                    }
                    if (audioStreamType == AudioStreamType.ATMOS) {
                        break;
                    }
                }
            }
            return audioStreamType.getFourCC();
        }

        // The audio mapper is tried first. A codec string that maps to an audio type never reaches
        // the video mapper.
        final VideoStreamType videoStreamType = ExternalFourCCMapper.INSTANCE.mapVideoCodecToStreamType(lowercaseCodec);
        //may return null if not in mapper list
        return (videoStreamType != null) ? videoStreamType.getFourCC() : null;
    }

    /**
     * Wait for the native libraries to load and validate they are at the correct version.
     * Only needs to run once per instance.
     *
     * @throws ContentException on loading of library errors
     */
    private void initialize() throws ContentException {
        // Blocks until the library loader finishes. A false result becomes a ContentException
        // carrying ERROR_LOADING_NATIVE_LIBRARIES.
        if (!mLibraryLoader.waitForInitialization()) {
            throw new ContentException(ContentException.ContentError.ERROR_LOADING_NATIVE_LIBRARIES, "Failed to load the playback native libraries!");
        }

        final String loadedVersion = DashManifestJni.getNativeLibraryVersion();
        DLog.logf("%s library: version %s, compile time %s",
                "AIVDash",
                loadedVersion,
                DashManifestJni.getNativeCodeCompileTime());

        // A version mismatch throws IllegalStateException rather than ContentException. It leaves
        // mInitialized false, so every later parse repeats the check.
        Preconditions.checkState(
                loadedVersion.equals(EXPECTED_LIBRARY_VERSION),
                "FATAL DEPLOYMENT ERROR: This AIV app is built to run with version %s of the lib%s.so library, but version %s was found on this device",
                EXPECTED_LIBRARY_VERSION,
                "AIVDash",
                loadedVersion);

        mInitialized = true;
    }

    /**
     * A fixed value rather than one read from the manifest. Every converted time from this class
     * is in this scale.
     */
    public long getManifestTimeScale() {
        return HUNDREDS_OF_NANOS_IN_A_SECOND;
    }

    /**
     * Mime types are compared without regard to case. Any other value, including other video or
     * audio containers, is UNSUPPORTED.
     */
    private StreamType getAdaptationSetType(final long adaptationSetHandle) {
        final String mimeType = DashManifestJni.getAdaptationSetMimeType(adaptationSetHandle);
        if (mimeType.equalsIgnoreCase("video/mp4")) {
            return StreamType.VIDEO;
        } else if (mimeType.equalsIgnoreCase("audio/mp4")) {
            return StreamType.AUDIO;
        } else if (mimeType.equalsIgnoreCase("application/mp4")) {
            return StreamType.SUBTITLES;
        }
        return StreamType.UNSUPPORTED;
    }

    private void checkManifestHandle(final long handle) {
        // A zero manifest handle means parse has not produced a manifest.
        Preconditions.checkState(handle != 0, "Need to parse the manifest first");
    }

    private void checkStreamHandle(final long handle) {
        Preconditions.checkState(handle != 0, "Invalid stream handle");
    }

    private void checkQualityLevelHandle(final long handle) {
        Preconditions.checkState(handle != 0, "Invalid quality level handle");
    }

    private void checkPeriodHandle(final long handle) {
        Preconditions.checkState(handle != 0, "Invalid period handle");
    }

    /**
     * Returns the native manifest handle. Parse failures surface as ContentException.
     */
    private static native long parse(ByteBuffer data, int length, int flags) throws ContentException;
    private static native void release(long handle);

    private static native String getNativeLibraryVersion();
    private static native String getNativeCodeCompileTime();

    /* Adaptation Set methods */
    private static native String getAdaptationSetAspectRatio(long adaptationSetHandle);
    private static native String getAdaptationSetAudioTrackId(long adaptationSetHandle);
    private static native String getAdaptationSetBaseUrl(long adaptationSetHandle);
    private static native boolean getAdaptationSetBitstreamSwitching(long adaptationSetHandle);
    private static native String getAdaptationSetContentType(long adaptationSetHandle);
    private static native long getAdaptationSetProtection(long adaptationSetHandle, int index);
    private static native int getAdaptationSetProtectionCount(long adaptationSetHandle);
    private static native String getAdaptationSetLanguage(long adaptationSetHandle);
    private static native String getAdaptationSetMimeType(long adaptationSetHandle);
    private static native long getAdaptationSetRepresentation(long adaptationSetHandle, int index);
    private static native int getAdaptationSetRepresentationCount(long adaptationSetHandle);
    private static native boolean getAdaptationSetSegmentAlignment(long adaptationSetHandle);
    private static native long getAdaptationSetSegmentDurations(long adaptationSetHandle);
    private static native int getAdaptationSetStartWithSap(long adaptationSetHandle);
    private static native boolean getAdaptationSetSubsegmentAlignment(long adaptationSetHandle);
    private static native int getAdaptationSetSubsegmentStartsWithSap(long adaptationSetHandle);

    /* Audio Channel Configuration methods */
    private static native String getAudioChannelConfigurationSchemeIdUri(long audioChannelHandle);
    private static native String getAudioChannelConfigurationValue(long audioChannelHandle);

    /* Fragment methods */
    private static native long getFragmentSize(long adaptationSetHandle, int segmentIndex, int rangeIndex);

    /* MPD methods */
    private static native String getMpdAvailabilityStartTime(long manifestHandle);
    private static native String getMpdBaseUrl(long manifestHandle);
    private static native boolean getMpdIsPattermTemplateManifest(long manifestHandle);
    private static native long getMpdMediaPresentationDuration(long manifestHandle);
    private static native long getMpdMinBufferTime(long manifestHandle);
    private static native long getMpdMinimumUpdatePeriod(long manifestHandle);
    private static native long getMpdPeriod(long manifestHandle, int index);
    private static native int getMpdPeriodCount(long manifestHandle);
    private static native String getMpdProfiles(long manifestHandle);
    private static native String getMpdSchemaLocation(long manifestHandle);
    private static native long getMpdSuggestedPresentationDelay(long manifestHandle);
    private static native long getMpdTimeShiftBufferDepth(long manifestHandle);
    private static native int getMpdType(long manifestHandle);

    /* Period methods */
    private static native String getPeriodBaseUrl(long periodHandle);
    private static native long getPeriodAdaptationSet(long periodHandle, int index);
    private static native int getPeriodAdaptationSetCount(long periodHandle);
    private static native int getPeriodAdaptationSetGroup(long periodHandle);
    private static native String getPeriodId(long periodHandle);
    private static native String getPeriodPeriodAssetIdentifierSchemeIdUri(long  periodHandle);
    private static native String getPeriodPeriodAssetIdentifierValue(long periodHandle);
    private static native long getPeriodStart(long periodHandle);
    private static native long getPeriodSupplementalProperty(long periodHandle, int index);
    private static native int getPeriodSupplementalPropertyCount(long periodHandle);

    /* DRM methods */
    private static native String getProtectionDefaultKid(long protectionHandle);
    private static native String getProtectionPssh(long protectionHandle);
    private static native String getProtectionSchemeIdUri(long protectionHandle);
    private static native String getProtectionValue(long protectionHandle);
    private static native String getPssh(long manifestHandle, boolean playready, boolean hexEncode);

    /* Quality Level methods */
    private static native String getRange(long mediaStreamIndexHandle, int index, int rangeIndex);
    private static native long getRepresentationAudioChannelConfiguration(long qualityLevelHandle);
    private static native int getRepresentationAudioSamplingRate(long qualityLevelHandle);
    private static native int getRepresentationBandwidth(long qualityLevelHandle);
    private static native String getRepresentationBaseUrl(long qualityLevelHandle);
    private static native String getRepresentationCodecPrivateData(long qualityLevelHandle);
    private static native String getRepresentationCodecs(long qualityLevelHandle);
    private static native String getRepresentationFrameRate(long qualityLevelHandle);
    private static native int getRepresentationHeight(long qualityLevelHandle);
    private static native String getRepresentationId(long qualityLevelHandle);
    private static native long getRepresentationSegmentList(long qualityLevelHandle);
    private static native long getRepresentationSegmentTemplate(long qualityLevelHandle);
    private static native String getRepresentationStorageAspectRatio(long qualityLevelHandle);
    private static native long getRepresentationSupplementalProperty(long qualityLevelHandle, int index);
    private static native int getRepresentationSupplementalPropertyCount(long qualityLevelHandle);
    private static native int getRepresentationWidth(long qualityLevelHandle);

    /* Segment Durations methods */
    private static native int getSegmentDuration(long segmentDurationsHandle, int segmentIndex);
    private static native long getSegmentDurationTimestamp(long segmentDurationsHandle, int segmentIndex);
    private static native int getSegmentDurationsCount(long segmentDurationsHandle);
    private static native int getSegmentDurationsTimescale(long segmentDurationsHandle);

    /* Segment List methods */
    private static native int getSegmentListDuration(long segmentList);
    private static native long getSegmentListInitRangeBegin(long segmentList);
    private static native long getSegmentListInitRangeEnd(long segmentList);
    private static native long getSegmentListMediaRangeBegin(long segmentList, int index);
    private static native long getSegmentListMediaRangeEnd(long segmentList, int index);
    private static native int getSegmentListMediaRangeCount(long segmentList);
    private static native int getSegmentListTimescale(long segmentList);

    /* Segment Template methods */
    private static native String getSegmentTemplateInitialization(long templateHandle);
    private static native String getSegmentTemplateMedia(long templateHandle);
    private static native int getSegmentTemplateStartNumber(long templateHandle);
    private static native int getSegmentTemplateTimescale(long templateHandle);

    /* Segment Timeline methods */
    private static native int getSegmentTimelineCount(long templateHandle);
    private static native int getSegmentTimelineRepeat(long templateHandle, int index);
    private static native long getSegmentTimelineTime(long templateHandle, int index);
    private static native long getSegmentTimelineTimeOffset(long templateHandle, int index);
    private static native int getSegmentTimelineDuration(long templateHandle, int index);
    private static native int getSegmentTimelineChunkCount(long templateHandle);

    /* Supplemental Property methods */
    private static native String getSupplementalPropertySchemeIdUri(long supplementalPropertyHandle);
    private static native String getSupplementalPropertyValue(long supplementalPropertyHandle);
}
