/*
 * Holds one user's download as an immutable snapshot, built through a mutable nested Builder that
 * starts either from an asin and owner id with defaults or from an existing snapshot. Callers
 * change the Builder's fields through setters and through the progress and timer helpers, then
 * call build(). build() passes every field to the constructor, which validates the fields and
 * reconciles the state with the persisted error code. Equality and hashing use only the
 * DownloadKey, so two snapshots of the same download taken at different progress compare equal.
 * ErrorKPIMetrics and TimeToDownloadMetrics are value holders that the Builder replaces wholesale,
 * and toQosNote renders a compact report.
 */
package com.amazon.avod.userdownload;

import static com.amazon.avod.util.Preconditions2.checkFullKeyMapping;
import static com.amazon.avod.util.Preconditions2.failWeakly;
import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import android.util.Base64;

import com.amazon.avod.content.DownloadStoreType;
import com.amazon.avod.content.urlvending.AudioTrackMetadata;
import com.amazon.avod.core.constants.ContentType;
import com.amazon.avod.drm.db.DrmRecord;
import com.amazon.avod.drm.db.DrmStoredRights;
import com.amazon.avod.identity.User;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.MediaQuality;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.error.StandardErrorCode;
import com.amazon.avod.metrics.pmet.DownloadAssertFailed;
import com.amazon.avod.metrics.pmet.DownloadMetrics;
import com.amazon.avod.metrics.pmet.DownloadMetrics.ErrorStatusResult;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.settings.DownloadQuality;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.DataUnit;
import com.amazon.avod.util.Preconditions2;
import com.google.common.base.Charsets;
import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.base.MoreObjects.ToStringHelper;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Represents a user-specific download.<br>
 * Use {@link Builder} to create a new instance of this class.
 */
public class UserDownload {

    // NOTE: The below values are fed into the QoS note.
    private static final ImmutableMap<MediaQuality, String> QOS_MEDIA_QUALITY_CONVERSION =
            checkFullKeyMapping(MediaQuality.class, ImmutableMap.of(
            MediaQuality.LOWEST, DownloadQuality.DATA_SAVER.name(),
            MediaQuality.LOW, DownloadQuality.GOOD.name(),
            MediaQuality.MEDIUM, DownloadQuality.BETTER.name(),
            MediaQuality.HIGH, DownloadQuality.BEST.name(),
            MediaQuality.HIGHEST, "Unknown"
    ));

    /**
     * Computed once from DataUnit. toQosNote divides the file size by it to print the "Size" field
     * with two decimals and an MB suffix.
     */
    private static final long BYTES_PER_MEGABYTE = DataUnit.MEGABYTES.toBytes(1.0f);

    // Date format used in the QoS note.
    private final SimpleDateFormat mQosDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");

    /**
     * The download's identity. equals, hashCode, the opaque key and the alias set all derive from
     * this key.
     */
    private final DownloadKey mDownloadKey;
    /**
     * Always contains mDownloadKey.toString() in addition to the caller's aliases, so the set is
     * never empty.
     */
    private final ImmutableSet<String> mIdentifierAliasSet;

    private final UserDownloadType mDownloadType;
    private final UserDownloadMetadata mDownloadMetadata;

    /**
     * The absolute path. Builder.setStoragePath resolves it through the DownloadLocationConfig
     * before falling back to the caller's path.
     */
    private final File mStoragePath;
    private final Optional<File> mRelativeStoragePath;
    private final UserDownloadLocation mUserDownloadLocation;

    /**
     * Whenever mDrmRecord is present this is present too, because the constructor rejects a record
     * without an asset id.
     */
    private final Optional<String> mDrmAssetId;
    private final Optional<DrmRecord> mDrmRecord;

    /**
     * After construction, ERROR always comes with a present mPersistedErrorCode. A code held
     * outside WORK_NEEDED_STATES has forced this field to ERROR.
     */
    private final UserDownloadState mState;
    /**
     * Can be present while mState is not ERROR, namely in a work-needed state. getErrorCode hides
     * it in that case, but getPersistedErrorCode does not.
     */
    private final Optional<MediaErrorCode> mPersistedErrorCode;

    private final MediaQuality mDownloadQuality;
    private final ImmutableList<String> mAudioTrackIds;
    private final AudioFormat mAudioFormat;

    private final Optional<String> mUrl;
    private final Optional<String> mSessionId;
    private final Optional<Long> mLastRetryTime;
    /**
     * Absent means no retry has been counted. The Builder's increment turns absent into 1, and its
     * setter only accepts values of 1 or more.
     */
    private final Optional<Integer> mCurrentConsecutiveRetryAttempt;

    /**
     * When present it is non-negative, and it takes precedence over the metadata runtime in
     * getRuntimeInMs.
     */
    private final Optional<Long> mActualRuntime;

    /**
     * The constructor requires this milestone's numeric value to be at most that of
     * mFurthestMilestone.
     */
    private final ProgressMilestone mProgressMilestone;
    private final ProgressMilestone mFurthestMilestone;

    /**
     * Kept within 0 to 100: negative input is rejected and larger input is capped.
     */
    private final float mPercentage;
    private final long mFileSizeBytes;
    private final long mQueueTimeMs;

    /**
     * Not range-checked, unlike the other numeric fields, so any int is stored.
     */
    private final int mQueuePosition;

    private final boolean mHasNotifiedCompletion;

    private final String mOwningAppPackageName;
    private final Optional<String> mOwningAppSpecificId;
    private final DownloadVisibility mVisibility;

    private final TimeToDownloadMetrics mTimeToDownloadMetrics;
    private final ErrorKPIMetrics mErrorKPIMetrics;

    private final ImmutableList<AudioTrackMetadata> mAudioTrackMetadataList;
    private final DownloadStoreType mDownloadStoreType;

    private final ImmutableList<DownloadDisplayMessage> mDownloadDisplayMessages;

    /**
     * Read through getIsAutoRetryDownload and written through Builder.setIsAutoRetryDownload,
     * despite the different name.
     */
    private final boolean mIsAutoRetryDiskFull;
    private final boolean mIsAutoDownload;
    private final boolean mIsFullyWatched;

    private final Optional<String> mProfileId;

    /**
     * Use {@link Builder} to create a new instance of this class.
     */
    UserDownload(@Nonnull final DownloadKey downloadKey,
                 @Nonnull final ImmutableSet<String> identifierAliasSet,

                 @Nonnull final UserDownloadType type,
                 @Nonnull final UserDownloadMetadata metadata,

                 @Nonnull final File storagePath,
                 @Nonnull final Optional<File> relativeStoragePath,
                 @Nonnull final UserDownloadLocation downloadLocation,
                 @Nonnull final Optional<String> drmAssetId,
                 @Nonnull final Optional<DrmRecord> drmRecord,

                 @Nonnull final UserDownloadState state,
                 @Nonnull final MediaQuality downloadQuality,
                 @Nonnull final ImmutableList<String> audioTrackIds,
                 @Nonnull final AudioFormat audioFormat,
                 @Nonnull final Optional<MediaErrorCode> persistedErrorCode,
                 @Nonnull final Optional<String> url,
                 @Nonnull final Optional<String> sessionId,
                 @Nonnull final Optional<Long> actualRuntime,
                 @Nonnull final Optional<Long> lastRetryTime,
                 @Nonnull final Optional<Integer> currentConsecutiveRetryAttempt,

                 @Nonnull final ProgressMilestone progressMilestone,
                 @Nonnull final ProgressMilestone furthestMilestone,

                 @Nonnegative final float percentage,
                 @Nonnegative final long fileSizeBytes,
                 @Nonnegative final long queueTimeMs,
                 final int queuePosition,
                 final boolean hasNotifiedCompletion,
                 @Nonnull final String owningAppPackageName,
                 @Nonnull final Optional<String> owningAppSpecificId,
                 @Nonnull final Optional<String> profileId,
                 @Nonnull final DownloadVisibility visibility,
                 @Nonnull final TimeToDownloadMetrics timeToDownloadMetrics,
                 @Nonnull final ErrorKPIMetrics errorKPIMetrics,

                 @Nonnull final ImmutableList<AudioTrackMetadata> audioTrackMetadataList,
                 @Nonnull final DownloadStoreType downloadStoreType,
                 @Nonnull final ImmutableList<DownloadDisplayMessage> downloadDisplayMessages,
                 final boolean isAutoRetryDiskFull,
                 final boolean isAutoDownload,
                 final boolean isFullyWatched) {
        // Checked and assigned first, because the next statement calls mDownloadKey.toString() to
        // seed the alias set.
        this.mDownloadKey = checkNotNull(downloadKey, "downloadKey");
        // The key string is added after the caller's aliases, and the set drops duplicates. A
        // Builder copied from an existing download passes an alias set that already holds the key
        // string, so rebuilding does not grow it.
        this.mIdentifierAliasSet = new ImmutableSet.Builder<String>().addAll(
                checkNotNull(identifierAliasSet, "titleAliasSet")).add(mDownloadKey.toString()).build();

        this.mDownloadType = checkNotNull(type, "downloadType");
        this.mDownloadMetadata = checkNotNull(metadata, "downloadMetadata");
        this.mStoragePath = checkNotNull(storagePath, "storagePath");
        this.mRelativeStoragePath = checkNotNull(relativeStoragePath, "relativeStoragePath");
        this.mUserDownloadLocation = checkNotNull(downloadLocation, "downloadLocation");

        this.mDrmAssetId = checkNotNull(drmAssetId, "drmAssetId");
        this.mDrmRecord = checkNotNull(drmRecord, "drmRecord");
        // If the drm record is present on a download, the drmAssetId should also be present.
        if (drmRecord.isPresent()) {
            // Unlike the weak state and error-code checks below, a record without an asset id
            // throws IllegalArgumentException and aborts construction.
            checkArgument(mDrmAssetId.isPresent(), "drmAssetId is required when drmRecord is present");
        }
        checkNotNull(state, "state");
        checkNotNull(persistedErrorCode, "persistedErrorCode");

        /*
         * Weakly ensure state and error code consistency.
         * An error code outside the work needed states forces the ERROR state; the ERROR state without an
         * error code gets a default error code.
         */
        Optional<MediaErrorCode> adjustedPersistedErrorCode = persistedErrorCode;
        // Working copies let the two branches below adjust either value without touching the
        // parameters. Only the adjusted values reach the fields.
        UserDownloadState adjustedDownloadState = state;

        // For example, a state outside WORK_NEEDED_STATES that carries some code X keeps X but is
        // stored as ERROR, once failWeakly returns and an ASSERT_FAILED counter is reported.
        if (!UserDownloadState.WORK_NEEDED_STATES.contains(state) && persistedErrorCode.isPresent()) {
            Preconditions2.failWeakly("Unexpected state %s in the presence of an errorCode - %s. Overriding state to ERROR",
                    state, persistedErrorCode.orNull());
            adjustedDownloadState = UserDownloadState.ERROR;

            Profiler.reportCounterWithValueParameters(DownloadMetrics.ASSERT_FAILED,
                    ImmutableList.of(ImmutableList.of(DownloadAssertFailed.BAD_ARG_BAD_STATE_FOR_ERROR_CODE)));

        } else if (state == UserDownloadState.ERROR && !persistedErrorCode.isPresent()) {
            // Here the state stays ERROR and the code becomes DOWNLOAD_UNKNOWN_ERROR, so
            // getErrorCode never returns absent for an ERROR download.
            Preconditions2.failWeakly("Error code is absent but download state is ERROR. Overriding error code to default.");
            adjustedPersistedErrorCode = Optional.of((MediaErrorCode) StandardErrorCode.DOWNLOAD_UNKNOWN_ERROR);

            Profiler.reportCounterWithValueParameters(DownloadMetrics.ASSERT_FAILED,
                    ImmutableList.of(ImmutableList.of(DownloadAssertFailed.BAD_ARG_MISSING_ERROR_CODE)));
        }

        // Callers that read getState or getPersistedErrorCode may see values that differ from what
        // they passed to the Builder.
        this.mState = adjustedDownloadState;
        this.mPersistedErrorCode = adjustedPersistedErrorCode;

        this.mDownloadQuality = checkNotNull(downloadQuality, "downloadQuality");
        this.mAudioTrackIds = checkNotNull(audioTrackIds, "audioTrackIds");
        this.mAudioFormat = checkNotNull(audioFormat, "audioFormat");

        this.mUrl = checkNotNull(url, "url");
        this.mSessionId = checkNotNull(sessionId, "sessionId");
        this.mLastRetryTime = checkNotNull(lastRetryTime, "lastRetryTime");
        this.mCurrentConsecutiveRetryAttempt = checkNotNull(currentConsecutiveRetryAttempt, "currentConsecutiveRetryAttempt");

        this.mActualRuntime = checkNotNull(actualRuntime, "actualRuntime");
        if (mActualRuntime.isPresent()) {
            // Rejects a negative runtime only when one is present. An absent runtime passes.
            Preconditions2.checkNonNegative(mActualRuntime.get(), "mActualRuntime.get()");
        }

        this.mProgressMilestone = checkNotNull(progressMilestone, "progressMilestone");
        this.mFurthestMilestone = checkNotNull(furthestMilestone, "furthestMilestone");
        // Throws IllegalStateException. Builder.updateProgress keeps this ordering on its own, but
        // values passed to setProgressFromPersistence are only checked here.
        checkState(mProgressMilestone.getNumericValue() <= mFurthestMilestone.getNumericValue(),
                "Progress milestone (%s) exceeds the furthest milestone ever reached (%s)", mProgressMilestone, mFurthestMilestone);

        // A negative percentage throws. A value above 100 is capped on the next line, so 150 is
        // stored as 100.
        checkArgument(percentage >= 0, "percentage = %s, percentage should be >= 0", percentage);
        this.mPercentage = Math.min(percentage, 100);

        // checkNonNegative returns its argument, so the check and the assignment happen in one
        // step. The same applies to queueTimeMs.
        this.mFileSizeBytes = Preconditions2.checkNonNegative(fileSizeBytes, "fileSizeBytes");
        this.mQueueTimeMs = Preconditions2.checkNonNegative(queueTimeMs, "queueTimeMs");
        // Stored as given. Negative or unset values (the Builder defaults to 0) pass through.
        this.mQueuePosition = queuePosition;

        this.mHasNotifiedCompletion = hasNotifiedCompletion;

        this.mOwningAppPackageName = checkNotNull(owningAppPackageName, "owningAppPackageName");
        this.mOwningAppSpecificId = checkNotNull(owningAppSpecificId, "owningAppSpecificId");
        this.mVisibility = checkNotNull(visibility, "visibility");
        this.mTimeToDownloadMetrics = checkNotNull(timeToDownloadMetrics, "timeToDownloadMetrics");
        this.mErrorKPIMetrics = checkNotNull(errorKPIMetrics, "errorKPIMetrics");

        this.mAudioTrackMetadataList = checkNotNull(audioTrackMetadataList, "audioTrackMetadataList");
        this.mDownloadStoreType = checkNotNull(downloadStoreType, "downloadStoreType");

        this.mDownloadDisplayMessages = checkNotNull(downloadDisplayMessages, "downloadDisplayMessages");

        this.mIsAutoRetryDiskFull = isAutoRetryDiskFull;
        this.mIsAutoDownload = isAutoDownload;
        this.mIsFullyWatched = isFullyWatched;

        // A Builder created from a key never defaults mProfileId, so build() throws here unless
        // setProfileId was called with a non-null Optional.
        this.mProfileId = checkNotNull(profileId, "profileId");
    }

    /**
     * Replicates {@code copy} as a {@link UserDownload.Builder}.
     */
    public static Builder newBuilder(@Nonnull final UserDownload copy) {
        // Takes the location config from the Downloads singleton. The two-argument overload lets
        // callers supply one explicitly.
        return newBuilder(copy, Downloads.getInstance().getLocationConfig());
    }

    /**
     * Creates a new {@link Builder} for {@link UserDownload}.
     */
    public static Builder newBuilder(@Nonnull final String asin, @Nonnull final String ownerId) {
        // Also reads the location config from the Downloads singleton, then delegates to the
        // overload that builds the key.
        return newBuilder(asin, ownerId, Downloads.getInstance().getLocationConfig());
    }

    /**
     * Replicates {@code copy} as a {@link UserDownload.Builder}.
     */
    public static Builder newBuilder(@Nonnull final UserDownload copy, @Nonnull final DownloadLocationConfig downloadLocationConfig) {
        return new UserDownload.Builder(copy, downloadLocationConfig);
    }

    /**
     * Creates a new {@link Builder} for {@link UserDownload}.
     */
    public static Builder newBuilder(@Nonnull final String asin, @Nonnull final String ownerId, @Nonnull final DownloadLocationConfig downloadLocationConfig) {
        // DownloadKey rejects a null asin or owner id, so a null here throws before the Builder
        // exists.
        return new UserDownload.Builder(new DownloadKey(asin, ownerId), downloadLocationConfig);
    }

    @Nonnull
    public String getAsin() {
        return mDownloadKey.getAsin();
    }

    /**
     * Set of identifiers for this download, including the download key.
     */
    @Nonnull
    public ImmutableSet<String> getIdentifierAliasSet() {
        // Includes the key's toString() besides any aliases set on the Builder.
        return mIdentifierAliasSet;
    }

    public String getOwnerId() {
        return mDownloadKey.getOwnerId();
    }

    @Nonnull
    public UserDownloadType getType() {
        return mDownloadType;
    }

    @Nonnull
    public UserDownloadMetadata getTitleMetadata() {
        return mDownloadMetadata;
    }

    @Nonnull
    public Optional<String> getDrmAssetId() {
        return mDrmAssetId;
    }

    @Nonnull
    public Optional<DrmRecord> getDrmRecord() {
        return mDrmRecord;
    }

    /**
     * @deprecated use {@link DrmRecord}
     */
    @Deprecated
    @Nonnull
    public Optional<String> getOfflineKeyId() {
        // Uses fromNullable because the record's offline key id may be null. The sibling accessors
        // below use Optional.of, which throws on a null value.
        return mDrmRecord.isPresent() ? Optional.fromNullable(mDrmRecord.get().getOfflineKeyId()) : Optional.<String>absent();
    }

    /**
     * @deprecated use {@link DrmRecord}
     */
    @Deprecated
    @Nonnull
    public Optional<DrmScheme> getDrmScheme() {
        // Optional.of throws a NullPointerException if the record returns a null scheme.
        return mDrmRecord.isPresent() ? Optional.of(mDrmRecord.get().getDrmScheme()) : Optional.<DrmScheme>absent();
    }

    /**
     * @deprecated use {@link DrmRecord}
     */
    @Deprecated
    @Nonnull
    public Optional<RendererSchemeType> getRendererSchemeType() {
        // Absent when there is no DRM record. Otherwise it wraps the record's renderer scheme
        // type, and a null value would throw.
        return mDrmRecord.isPresent() ? Optional.of(mDrmRecord.get().getRendererSchemeType()) : Optional.<RendererSchemeType>absent();
    }

    /**
     * @deprecated use {@link DrmRecord}
     */
    @Deprecated
    @Nonnull
    public Optional<DrmStoredRights> getDrmStoredRights() {
        // Same pattern as the other deprecated accessors, reading the stored rights from the DRM
        // record.
        return mDrmRecord.isPresent() ? Optional.of(mDrmRecord.get().getDrmStoredRights()) : Optional.<DrmStoredRights>absent();
    }

    public @Nonnull ImmutableList<AudioTrackMetadata> getAudioTrackMetadataList() {
        return mAudioTrackMetadataList;
    }

    public @Nonnull DownloadStoreType getDownloadStoreType() {
        return mDownloadStoreType;
    }

    @Nonnull
    public File getStoragePath() {
        return mStoragePath;
    }

    @Nonnull
    public Optional<File> getRelativeStoragePath() {
        return mRelativeStoragePath;
    }

    @Nonnull
    public UserDownloadLocation getUserDownloadLocation() {
        return mUserDownloadLocation;
    }

    @Nonnull
    public UserDownloadState getState() {
        return mState;
    }

    public boolean hasNotifiedCompletion() {
        return mHasNotifiedCompletion;
    }

    @Nonnull
    public MediaQuality getDownloadQuality() {
        return mDownloadQuality;
    }

    @Nonnull
    public ImmutableList<String> getAudioTrackIds() {
        return mAudioTrackIds;
    }

    @Nonnull
    public Optional<Long> getLastRetryTimeMs() {
        return mLastRetryTime;
    }

    @Nonnull
    public Optional<Integer> getRetryAttempt() {
        return mCurrentConsecutiveRetryAttempt;
    }


    @Nonnull
    public AudioFormat getAudioFormat() {
        return mAudioFormat;
    }

    /**
     * The public "Error" façade accessor
     * @return the error code, iff applicable
     */
    @Nonnull
    public Optional<MediaErrorCode> getErrorCode() {
        // Filters on state. A work-needed download that still carries a persisted code returns
        // absent here, while getPersistedErrorCode returns the code.
        return mState == UserDownloadState.ERROR ? mPersistedErrorCode : Optional.<MediaErrorCode>absent();
    }

    /**
     * The privately accessed method for error code
     * @return the error code (may be present if {@link UserDownloadState} is not {@link UserDownloadState#ERROR})
     */
    @Deprecated
    @Nonnull
    public Optional<MediaErrorCode> getPersistedErrorCode() {
        // Returns the raw field without filtering on state. The Builder's copy constructor uses
        // it, so a code held in a non-ERROR state survives a copy.
        return mPersistedErrorCode;
    }

    @Nonnull
    public Optional<String> getUrl() {
        return mUrl;
    }

    @Nonnull
    public Optional<String> getSessionId() {
        return mSessionId;
    }

    /**
     * @return the actual runtime of the content, if known, rather than the runtime returned in metadata
     */
    @Nonnegative
    public Optional<Long> getActualRuntimeInMs() {
        return mActualRuntime;
    }

    @Nonnull
    public ProgressMilestone getProgressMilestone() {
        return mProgressMilestone;
    }

    /**
     * @return True iff an adequate download exists for playback.
     */
    public boolean isReadyToWatch() {
        // Compares numeric values, so any milestone whose value is at or above READY_TO_WATCH
        // counts as ready.
        return mProgressMilestone.getNumericValue() >= ProgressMilestone.READY_TO_WATCH.getNumericValue();
    }

    /**
     * @return True iff a download has been fully downloaded and exists.
     */
    public boolean isCompleted() {
        // Same numeric comparison, against COMPLETED.
        return mProgressMilestone.getNumericValue() >= ProgressMilestone.COMPLETED.getNumericValue();
    }

    @Nonnull
    public ProgressMilestone getFurthestMilestone() {
        return mFurthestMilestone;
    }

    @Nonnegative
    public float getPercentage() {
        return mPercentage;
    }

    @Nonnegative
    public long getDownloadedRuntimeInMs() {
        final Optional<Long> actualRuntimeInMs = getActualRuntimeInMs();
        // The percentage times the actual runtime, divided by 100, computed in float and
        // truncated. For example, 25 percent of 3,600,000 ms gives 900,000. With no actual runtime
        // the result is 0, even if the metadata has a runtime.
        return actualRuntimeInMs.isPresent() ? (long) (getPercentage() * actualRuntimeInMs.get() / 100) : 0;
    }

    @Nonnegative
    public long getRuntimeInMs() {
        // Falls back to the metadata runtime only when no actual runtime has been recorded.
        return this.getActualRuntimeInMs().or(getTitleMetadata().getRuntime());
    }

    /**
     * @return The download's downloaded file size in bytes.
     */
    @Nonnegative
    public long getDownloadedFileSize() {
        // Computed in float and truncated. For example, 40 percent of 500,000,000 bytes gives
        // about 200,000,000, and float precision can shift the low digits.
        return (long) (getPercentage() / 100 * mFileSizeBytes);
    }

    public int getQueuePosition() {
        return mQueuePosition;
    }

    @Nonnegative
    public long getQueueTimeMs() {
        return mQueueTimeMs;
    }

    @Nonnull
    public String getOwningAppPackageName() {
        return mOwningAppPackageName;
    }

    @Nonnull
    public Optional<String> getOwningAppSpecificId() {
        return mOwningAppSpecificId;
    }

    public DownloadVisibility getVisibility() {
        return mVisibility;
    }

    @Nonnull
    public TimeToDownloadMetrics getTimeToDownloadMetrics() {
        return mTimeToDownloadMetrics;
    }

    @Nonnull
    public ErrorKPIMetrics getErrorKPIMetrics() {
        return mErrorKPIMetrics;
    }

    public long getFileSizeBytes() {
        return mFileSizeBytes;
    }

    /**
     * Private. Only the Builder's copy constructor uses it to carry the key over.
     */
    private DownloadKey getDownloadKey() {
        return mDownloadKey;
    }

    /**
     * This "opaque key" is a shareable serialized key for DownloadKey.
     */
    public String getOpaqueDownloadKey() {
        // Delegates to DownloadKey.asOpaqueKey, and DownloadKey.fromOpaqueKey reverses it.
        return mDownloadKey.asOpaqueKey();
    }

    public ImmutableList<DownloadDisplayMessage> getDownloadDisplayMessages() {
        return mDownloadDisplayMessages;
    }

    public boolean getIsAutoRetryDownload() {
        // Returns the flag stored as mIsAutoRetryDiskFull.
        return mIsAutoRetryDiskFull;
    }

    public boolean getIsAutoDownload() {
        return mIsAutoDownload;
    }

    public boolean getIsFullyWatched() {
        return mIsFullyWatched;
    }

    @Nonnull
    public Optional<String> getProfileId() {
        return mProfileId;
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof UserDownload)) {
            return false;
        }

        final UserDownload download = (UserDownload) other;

        // Only the key is compared. Snapshots with different states or progress are equal, so a
        // newer snapshot added to a HashSet does not replace an older one.
        return this.mDownloadKey.equals(download.mDownloadKey);
    }

    @Override
    public int hashCode() {
        // titleId and ownerId are guaranteed to be never null.
        return this.mDownloadKey.hashCode();
    }

    @Override
    public String toString() {
        // The owner id goes through DLog.maskString, and omitNullValues drops an absent session id
        // or error code. State prints as "state/furthestMilestone".
        return MoreObjects.toStringHelper(this)
                .omitNullValues()
                .add("Asin", mDownloadKey.getAsin())
                .add("Owner", DLog.maskString(mDownloadKey.getOwnerId()))
                .add("SessionId", mSessionId.orNull())
                .add("State", Joiner.on("/").join(mState, mFurthestMilestone))
                .add("Error", mPersistedErrorCode.orNull())
                .add("OwningAppPackageName", mOwningAppPackageName)
                .toString();
    }

    /** Builds the metadata string reported in QoS notes. */
    @Nonnull
    public String toQosNote(@Nonnull final Optional<User> user) {
        // The formatter is an instance field reused across calls. Setting the zone on every call
        // applies the current default time zone to the Queued and Last_Retry fields.
        mQosDateFormat.setTimeZone(TimeZone.getDefault());
        // Qual is looked up in QOS_MEDIA_QUALITY_CONVERSION. For example, MediaQuality.LOW prints
        // as "GOOD", MEDIUM as "BETTER" and HIGHEST as "Unknown". Owner prints as "current",
        // "other" or "unknown" instead of the id.
        final ToStringHelper helper = MoreObjects.toStringHelper("")
                .add("Type", mDownloadType)
                .add("Owner", ownerForQosNote(mDownloadKey.getOwnerId(), user))
                .add("Loc", mUserDownloadLocation.getShortName())
                .add("State", Joiner.on("/").join(mState, mFurthestMilestone))
                .add("Store", mDownloadStoreType.getShortName())
                .add("Qual", QOS_MEDIA_QUALITY_CONVERSION.get(mDownloadQuality))
                .add("Content", mDownloadMetadata.getContentType());

        if (mDownloadMetadata.getContentType() == ContentType.EPISODE) {
            if (mDownloadMetadata.getSeasonMetadata().isPresent()) {
                // Only for episodes with season metadata. Season 2, episode 5 prints as "S2E5",
                // and Locale.US keeps the digits ASCII.
                helper.add("Ep", String.format(Locale.US, "S%dE%d",
                        mDownloadMetadata.getSeasonMetadata().get().getSeasonNumber(), mDownloadMetadata.getEpisodeNumber()));
            }
        }

        if (mProgressMilestone != ProgressMilestone.COMPLETED) {
            // Skipped once the current milestone is COMPLETED. Otherwise 42.5 percent at
            // NOT_READY_TO_WATCH prints as "42.50/NOT_READY_TO_WATCH".
            helper.add("Pct", Joiner.on("/").join(String.format(Locale.US, "%.2f", mPercentage), mProgressMilestone));
        }
        if (mPersistedErrorCode.isPresent()) {
            // Uses the persisted code whatever the state, so this field can appear for a non-ERROR
            // download.
            helper.add("Error", mPersistedErrorCode.get());
        }

        helper.add("Audio", mAudioTrackIds);
        helper.add("Audio_Fmt", mAudioFormat);

        if (mFileSizeBytes > 0) {
            // Omitted when the size is 0. Otherwise it prints the size divided by
            // BYTES_PER_MEGABYTE with two decimals.
            helper.add("Size", String.format(Locale.US, "%.2fMB", (double) mFileSizeBytes / UserDownload.BYTES_PER_MEGABYTE));
        }

        if (mDrmRecord.isPresent()) {
            // Appended as an unnamed value made from the DRM record's own QoS note.
            helper.addValue(mDrmRecord.get().toQosNote());
        }

        if (mState != UserDownloadState.DOWNLOADED && mState != UserDownloadState.DOWNLOADING) {
            // The queue position is only reported while the download is neither DOWNLOADED nor
            // DOWNLOADING.
            helper.add("Queue_Pos", mQueuePosition);
        }

        // Always added. A queue time of 0 formats as the epoch in the default time zone.
        final Date queueDate = new Date(mQueueTimeMs);
        helper.add("Queued", mQosDateFormat.format(queueDate));

        if (mLastRetryTime.isPresent()) {
            final Date lastRetryDate = new Date(mLastRetryTime.get());
            helper.add("Last_Retry", mQosDateFormat.format(lastRetryDate));
        }

        // The set is rebuilt on every call. Retry_Num is left out for downloaded or
        // deletion-related states even when a count is present.
        Set<UserDownloadState> excludedRetryStateSet = new ImmutableSet.Builder<UserDownloadState>()
                .add(UserDownloadState.DOWNLOADED)
                .add(UserDownloadState.DELETE_REQUESTED)
                .add(UserDownloadState.DELETING)
                .add(UserDownloadState.DELETED)
                .build();
        if (mCurrentConsecutiveRetryAttempt.isPresent() && !excludedRetryStateSet.contains(mState)) {
            helper.add("Retry_Num", mCurrentConsecutiveRetryAttempt.get());
        }

        if (mActualRuntime.isPresent()) {
            final Long runtimeInMs = mActualRuntime.get();
            final long minutes = TimeUnit.MILLISECONDS.toMinutes(runtimeInMs);
            // Whole minutes, plus the leftover seconds. For example, 3,725,000 ms gives 62
            // minutes, and 3725 - 3720 = 5 seconds, printed as "62m05s".
            final long seconds = TimeUnit.MILLISECONDS.toSeconds(runtimeInMs) - TimeUnit.MINUTES.toSeconds(minutes);
            helper.add("Runtime", String.format(Locale.US, "%dm%02ds", minutes, seconds));
        }

        if (mUrl.isPresent()) {
            // A URL of 50 or more characters prints only characters 7 through 49, which is 43
            // characters. A shorter URL prints in full.
            helper.add("Url", (mUrl.get().length() >= 50 ? mUrl.get().substring(7, 50) : mUrl.get()));
        }

        return helper.toString();
    }

    @Nonnull
    public String toShortQosNote(@Nonnull final Optional<User> user) {
        // Uses omitNullValues and reads the key's fields directly. It prints only the asin and the
        // owner classification.
        return MoreObjects.toStringHelper("")
                .omitNullValues()
                .add("Asin", mDownloadKey.mAsin)
                .add("Owner", ownerForQosNote(mDownloadKey.mOwnerId, user))
                .toString();
    }

    @Nonnull
    private static final String ownerForQosNote(@Nonnull final String ownerId, @Nonnull final Optional<User> user) {
        // No user known gives "unknown". Otherwise the owner prints as "current" when it matches
        // the user's account id and "other" when it does not, so the raw owner id never appears.
        if (!user.isPresent()) {
            return "unknown";
        } else {
            return (Objects.equal(user.get().getAccountId(), ownerId) ? "current" : "other");
        }
    }

    /**
     * A builder for {@link UserDownload}.
     */
    public static class Builder {
        /**
         * Final, so a Builder cannot change which download it builds. The copy constructor reuses
         * the source's key.
         */
        private final DownloadKey mDownloadKey;
        /**
         * Used only by setStoragePath to resolve an absolute path from a location and a relative
         * path.
         */
        private final DownloadLocationConfig mDownloadLocationConfig;
        /**
         * The key constructor reassigns this default, and the copy constructor overwrites it with
         * the source's aliases.
         */
        private ImmutableSet<String> mTitleAliasSet = ImmutableSet.<String>of();

        private UserDownloadType mDownloadType;
        private UserDownloadMetadata mDownloadMetadata;

        private Optional<File> mRelativeStoragePath;
        private File mStoragePath;
        private UserDownloadLocation mDownloadLocation;
        private Optional<String> mDrmAssetId;
        private Optional<DrmRecord> mDrmRecord;

        private UserDownloadState mState;
        private Optional<MediaErrorCode> mPersistedErrorCode;

        private MediaQuality mDownloadQuality;
        private ImmutableList<String> mAudioTrackIds;
        private AudioFormat mAudioFormat;

        private Optional<String> mUrl;
        private Optional<String> mSessionId;
        private Optional<Long> mActualRuntime;
        private Optional<Long> mLastRetryTimeMs;
        private Optional<Integer> mCurrentConsecutiveRetryAttempt;

        private ProgressMilestone mProgressMilestone;
        private ProgressMilestone mFurthestMilestone;

        private float mPercentage;

        private long mFileSizeBytes;
        private long mQueueTimeMs;
        private int mQueuePosition;
        private boolean mHasNotifiedCompletion;

        private String mOwningAppPackageName;
        private Optional<String> mOwningAppSpecificId;
        private DownloadVisibility mVisibility;

        private TimeToDownloadMetrics mTimeToDownloadMetrics;
        private ErrorKPIMetrics mErrorKPIMetrics;

        private ImmutableList<AudioTrackMetadata> mAudioTrackMetadataList;
        private DownloadStoreType mDownloadStoreType;
        private ImmutableList<DownloadDisplayMessage> mDownloadDisplayMessages;

        private boolean mIsAutoRetryDiskFull;
        private boolean mIsAutoDownload;
        private boolean mIsFullyWatched;

        private Optional<String> mProfileId;

        @SuppressWarnings("deprecation") // This is for initialization.
        private Builder(@Nonnull final DownloadKey key, @Nonnull final DownloadLocationConfig downloadLocationConfig) {
            this.mDownloadKey = checkNotNull(key, "key");
            this.mDownloadLocationConfig = checkNotNull(downloadLocationConfig, "downloadLocationConfig");

            this.mTitleAliasSet = ImmutableSet.<String>of();
            this.mPersistedErrorCode = Optional.absent();
            this.mUrl = Optional.absent();
            this.mSessionId = Optional.absent();
            this.mActualRuntime = Optional.absent();
            this.mLastRetryTimeMs = Optional.absent();
            this.mCurrentConsecutiveRetryAttempt = Optional.absent();
            // Both milestones start equal, which satisfies the constructor's rule that progress
            // never exceeds furthest.
            this.mProgressMilestone = ProgressMilestone.NOT_READY_TO_WATCH;
            this.mFurthestMilestone = ProgressMilestone.NOT_READY_TO_WATCH;
            this.mOwningAppSpecificId = Optional.absent();
            // UNSTARTED has no timestamps, so every timer-guarded method does nothing until
            // startDownloadTimer or setTimeToDownloadMetricsFromPersistence supplies one.
            this.mTimeToDownloadMetrics = TimeToDownloadMetrics.UNSTARTED;
            this.mErrorKPIMetrics = ErrorKPIMetrics.UNSTARTED;
            this.mDrmAssetId = Optional.absent();
            this.mDrmRecord = Optional.absent();
            this.mDownloadDisplayMessages = ImmutableList.of();
            // Percentage, file size, queue time, queue position, the completion flag and
            // mIsAutoRetryDiskFull keep Java's zero defaults.
            this.mIsAutoDownload = false;
            this.mIsFullyWatched = false;
        }

        @SuppressWarnings("deprecation") // This is for initialization.
        private Builder(@Nonnull final UserDownload copy, @Nonnull final DownloadLocationConfig downloadLocationConfig) {
            checkNotNull(copy, "download");
            this.mDownloadLocationConfig = checkNotNull(downloadLocationConfig, "downloadLocationConfig");

            // Every field is copied through the source's getters. Because the source passed
            // constructor validation, build() succeeds unless a setter later breaks an invariant.
            this.mDownloadKey = copy.getDownloadKey();
            this.mDownloadType = copy.getType();
            this.mState = copy.getState();
            this.mAudioTrackIds = copy.getAudioTrackIds();
            this.mAudioFormat = copy.getAudioFormat();
            this.mDownloadQuality = copy.getDownloadQuality();
            // Copies the raw persisted code, not getErrorCode, so a code held in a non-ERROR state
            // is not lost.
            this.mPersistedErrorCode = copy.getPersistedErrorCode();
            this.mUrl = copy.getUrl();
            this.mSessionId = copy.getSessionId();
            this.mActualRuntime = copy.getActualRuntimeInMs();
            this.mLastRetryTimeMs = copy.getLastRetryTimeMs();
            this.mCurrentConsecutiveRetryAttempt = copy.getRetryAttempt();
            this.mQueuePosition = copy.getQueuePosition();
            this.mQueueTimeMs = copy.getQueueTimeMs();
            this.mProgressMilestone = copy.getProgressMilestone();
            this.mFurthestMilestone = copy.getFurthestMilestone();
            this.mPercentage = copy.getPercentage();
            this.mFileSizeBytes = copy.getFileSizeBytes();
            this.mHasNotifiedCompletion = copy.hasNotifiedCompletion();

            this.mDownloadMetadata = copy.getTitleMetadata();
            this.mDrmAssetId = copy.getDrmAssetId();
            this.mDrmRecord = copy.getDrmRecord();

            // The path is copied as stored and is not re-resolved through the supplied location
            // config. Only a later setStoragePath call consults the config.
            this.mStoragePath = copy.getStoragePath();
            this.mRelativeStoragePath = copy.getRelativeStoragePath();
            this.mDownloadLocation = copy.getUserDownloadLocation();
            this.mOwningAppPackageName = copy.getOwningAppPackageName();
            this.mOwningAppSpecificId = copy.getOwningAppSpecificId();
            this.mVisibility = copy.getVisibility();
            this.mTimeToDownloadMetrics = copy.getTimeToDownloadMetrics();
            this.mErrorKPIMetrics = copy.getErrorKPIMetrics();

            this.mAudioTrackMetadataList = copy.getAudioTrackMetadataList();
            this.mDownloadStoreType = copy.getDownloadStoreType();
            // Already contains the key string, and the constructor's re-add is absorbed by the
            // set.
            this.mTitleAliasSet = copy.getIdentifierAliasSet();

            this.mDownloadDisplayMessages = copy.getDownloadDisplayMessages();
            this.mIsAutoRetryDiskFull = copy.getIsAutoRetryDownload();
            this.mIsAutoDownload = copy.getIsAutoDownload();
            this.mIsFullyWatched = copy.getIsFullyWatched();

            this.mProfileId = copy.getProfileId();
        }

        public UserDownload build() {
            // Arguments are positional and must follow the constructor's parameter order.
            // profileId sits between owningAppSpecificId and visibility in both. All validation
            // happens inside this call, and the Builder stays usable for further builds.
            return new UserDownload(mDownloadKey, mTitleAliasSet, mDownloadType, mDownloadMetadata, mStoragePath, mRelativeStoragePath,
                    mDownloadLocation, mDrmAssetId, mDrmRecord, mState, mDownloadQuality, mAudioTrackIds, mAudioFormat,
                    mPersistedErrorCode, mUrl, mSessionId, mActualRuntime, mLastRetryTimeMs, mCurrentConsecutiveRetryAttempt,
                    mProgressMilestone, mFurthestMilestone, mPercentage, mFileSizeBytes, mQueueTimeMs, mQueuePosition,
                    mHasNotifiedCompletion, mOwningAppPackageName, mOwningAppSpecificId, mProfileId, mVisibility, mTimeToDownloadMetrics, mErrorKPIMetrics,
                    mAudioTrackMetadataList, mDownloadStoreType, mDownloadDisplayMessages, mIsAutoRetryDiskFull,
                    mIsAutoDownload, mIsFullyWatched);
        }

        /**
         * Replaces the alias set rather than merging into it. The key string is added back at
         * build time.
         */
        public Builder setTitleAliasSet(@Nonnull final ImmutableSet<String> titleAliasSet) {
            this.mTitleAliasSet = checkNotNull(titleAliasSet, "titleAliasSet");
            return this;
        }

        /**
         * Writes the same field as setDownloadType and differs only in the null-check message.
         */
        public Builder setType(@Nonnull final UserDownloadType downloadType) {
            this.mDownloadType = checkNotNull(downloadType, "type");
            return this;
        }

        /**
         * Writes the same field as setDownloadMetadata.
         */
        public Builder setTitleMetadata(@Nonnull final UserDownloadMetadata downloadMetadata) {
            this.mDownloadMetadata = checkNotNull(downloadMetadata, "metadata");
            return this;
        }

        public Builder setHasNotifiedCompletion(final boolean hasNotifiedCompletion) {
            this.mHasNotifiedCompletion = hasNotifiedCompletion;
            return this;
        }

        public Builder setDownloadType(@Nonnull final UserDownloadType downloadType) {
            this.mDownloadType = checkNotNull(downloadType, "downloadType");
            return this;
        }

        public Builder setDownloadMetadata(@Nonnull final UserDownloadMetadata downloadMetadata) {
            this.mDownloadMetadata = checkNotNull(downloadMetadata, "downloadMetadata");
            return this;
        }

        public Builder setStoragePath(@Nonnull final UserDownloadLocation userDownloadLocation, @Nonnull final File absolutePath,
                                      @Nonnull final Optional<File> relativePath) {
            // Assigned first because the resolution below reads mDownloadLocation.
            this.mDownloadLocation = checkNotNull(userDownloadLocation, "downloadLocation");
            checkNotNull(absolutePath, "absolutePath");
            checkNotNull(relativePath, "relativePath");

            // Prefer the path resolved by the download location config, falling back to the given absolute path.
            this.mStoragePath = mDownloadLocationConfig.getAbsoluteStoragePathIfAvailable(mDownloadLocation, relativePath.orNull()).or(absolutePath);
            // Stored as given, even when the absolute path came from the config.
            this.mRelativeStoragePath = relativePath;
            return this;
        }

        public Builder setDrmAssetId(@Nonnull final Optional<String> drmAssetId) {
            // The asset id and the DRM record are set independently. A record without an asset id
            // is only rejected in build().
            this.mDrmAssetId = checkNotNull(drmAssetId, "drmAssetId");
            return this;
        }

        public Builder setDrmRecord(@Nonnull final Optional<DrmRecord> drmRecord) {
            this.mDrmRecord = checkNotNull(drmRecord, "drmRecord");
            return this;
        }

        public Builder setAudioTrackMetadataList(@Nonnull final ImmutableList<AudioTrackMetadata> audioTrackMetadataList) {
            this.mAudioTrackMetadataList = checkNotNull(audioTrackMetadataList, "audioTrackMetadataList");
            return this;
        }

        public Builder setDownloadStoreType(@Nonnull final DownloadStoreType downloadStoreType) {
            this.mDownloadStoreType = checkNotNull(downloadStoreType, "downloadStoreType");
            return this;
        }

        public Builder setDownloadQuality(@Nonnull final MediaQuality downloadQuality) {
            this.mDownloadQuality = checkNotNull(downloadQuality, "downloadQuality");
            return this;
        }

        public Builder setAudioTrackIds(@Nonnull final ImmutableList<String> audioTrackIds) {
            this.mAudioTrackIds = checkNotNull(audioTrackIds, "audioTrackIds");
            return this;
        }

        public Builder setAudioFormat(@Nonnull final AudioFormat audioFormat) {
            this.mAudioFormat = checkNotNull(audioFormat, "audioFormat");
            return this;
        }

        public Builder setState(@Nonnull final UserDownloadState state) {
            this.mState = checkNotNull(state, "state");
            return this;
        }

        public Builder setPersistedErrorCode(@Nonnull final MediaErrorCode errorCode) {
            // Checked here so the Optional.of call below does not fail with a less specific
            // message.
            checkNotNull(errorCode, "errorCode");
            return setPersistedErrorCode(Optional.of(errorCode));
        }

        public Builder setPersistedErrorCode(@Nonnull final Optional<MediaErrorCode> errorCode) {
            this.mPersistedErrorCode = checkNotNull(errorCode, "errorCode");
            return this;
        }

        public Builder setProgressFromPersistence(@Nonnull final ProgressMilestone progressMilestone, @Nonnull final ProgressMilestone furthestMilestone,
                                                  final float percentage) {
            // Both milestones are taken verbatim with no ordering check, so a persisted progress
            // beyond furthest throws later in build().
            this.mProgressMilestone = checkNotNull(progressMilestone, "progressMilestone");
            this.mFurthestMilestone = checkNotNull(furthestMilestone, "furthestMilestone");

            // Not clamped here. The constructor rejects a negative value and caps anything above
            // 100.
            this.mPercentage = percentage;
            return this;
        }

        /**
         * Used for live progress. Unlike setProgressFromPersistence, it only moves the furthest
         * milestone forward.
         */
        public Builder updateProgress(@Nonnull final ProgressMilestone progressMilestone, final float percentage) {
            this.mProgressMilestone = checkNotNull(progressMilestone, "progressMilestone");

            this.mPercentage = percentage;

            // Furthest only ever rises here. If furthest is COMPLETED and progress falls back to
            // NOT_READY_TO_WATCH, furthest stays COMPLETED, which keeps the build-time ordering
            // check satisfied.
            if (this.mFurthestMilestone.getNumericValue() < this.mProgressMilestone.getNumericValue()) {
                this.mFurthestMilestone = this.mProgressMilestone;
            }
            return this;
        }

        public Builder resetProgressTracking() {
            // Both milestones and the percentage return to their initial values. The timer and
            // error metrics are left unchanged.
            this.mProgressMilestone = ProgressMilestone.NOT_READY_TO_WATCH;
            this.mFurthestMilestone = ProgressMilestone.NOT_READY_TO_WATCH;
            this.mPercentage = 0;
            return this;
        }

        public Builder setQueuePosition(final int queuePosition) {
            this.mQueuePosition = queuePosition;
            return this;
        }

        public Builder setUrl(@Nonnull final Optional<String> url) {
            this.mUrl = checkNotNull(url, "url");
            return this;
        }

        public Builder setSessionId(@Nullable final String sessionId) {
            // A null session id becomes absent.
            return setSessionId(Optional.fromNullable(sessionId));
        }

        public Builder setSessionId(@Nonnull final Optional<String> sessionId) {
            this.mSessionId = checkNotNull(sessionId, "sessionId");
            return this;
        }

        public Builder setActualRuntimeinMS(final Optional<Long> actualRuntime) {
            // Not null-checked here. A null Optional surfaces as a NullPointerException from
            // build().
            this.mActualRuntime = actualRuntime;
            return this;
        }

        public Builder setLastRetryTimeMillis(@Nonnull final Optional<Long> lastRetryTimeMs) {
            this.mLastRetryTimeMs = checkNotNull(lastRetryTimeMs, "lastRetryTimeMs");
            return this;
        }

        public Builder incrementCurrentConsecutiveRetryAttempt() {
            // Absent counts as 0, so the first call stores 1 and a stored 3 becomes 4.
            this.mCurrentConsecutiveRetryAttempt = Optional.of(this.mCurrentConsecutiveRetryAttempt.or(0) + 1);
            return this;
        }

        public Builder resetCurrentConsecutiveRetryAttempt() {
            // Absent means no consecutive retries, which toQosNote shows by leaving out Retry_Num.
            this.mCurrentConsecutiveRetryAttempt = Optional.absent();
            return this;
        }

        public Builder setCurrentConsecutiveRetryAttempt(@Nonnull final Optional<Integer> currentConsecutiveRetryAttempt) {
            checkNotNull(currentConsecutiveRetryAttempt, "currentConsecutiveRetryAttempt");
            if (currentConsecutiveRetryAttempt.isPresent()) {
                // Zero or a negative count is rejected. Absent is accepted and clears the count.
                Preconditions2.checkPositive(currentConsecutiveRetryAttempt.get(), "Retry attempt must be a positive integer!");
            }
            this.mCurrentConsecutiveRetryAttempt = currentConsecutiveRetryAttempt;
            return this;
        }


        public Builder setFileSizeBytes(final long fileSizeBytes) {
            // Not checked here. A negative size throws in build().
            this.mFileSizeBytes = fileSizeBytes;
            return this;
        }

        public Builder setQueueTimeMs(final long queueTimeMs) {
            // Not checked here. A negative queue time throws in build().
            this.mQueueTimeMs = queueTimeMs;
            return this;
        }

        /**
         * @param owningAppPackageName name that references a Android app installed on the device, which added this download.
         * @return this for chaining
         */
        public Builder setOwningAppPackageName(@Nonnull final String owningAppPackageName) {
            this.mOwningAppPackageName = checkNotNull(owningAppPackageName, "packageName");
            return this;
        }

        /**
         * @param owningAppSpecificId a string that can be used by the owning app to reference this download
         * @return this for chaining
         */
        public Builder setOwningAppSpecificId(@Nonnull final Optional<String> owningAppSpecificId) {
            this.mOwningAppSpecificId = checkNotNull(owningAppSpecificId, "owningAppSpecificId");
            return this;
        }

        public Builder setVisibility(@Nonnull final DownloadVisibility visibility) {
            // Not null-checked here. A null visibility throws in build().
            this.mVisibility = visibility;
            return this;
        }

        public Builder setDownloadDisplayMessages(@Nonnull final ImmutableList<DownloadDisplayMessage> downloadDisplayMessages) {
            checkNotNull(downloadDisplayMessages, "downloadDisplayMessages");
            // Every message must have the same titleId and userId as this download's key
            for (final DownloadDisplayMessage downloadDisplayMessage : downloadDisplayMessages) {
                // Every message must match both the key's asin and owner id. An empty list passes.
                if (!(Objects.equal(downloadDisplayMessage.getTitleId(), mDownloadKey.getAsin())
                        && Objects.equal(downloadDisplayMessage.getUserId(), mDownloadKey.getOwnerId()))) {
                    // A single mismatch rejects the whole list. Once failWeakly returns, the
                    // previous messages are kept: one bad message among three stores none of the
                    // three.
                    failWeakly("UserId and TitleId mismatch.");
                    return this;
                }
            }

            this.mDownloadDisplayMessages = downloadDisplayMessages;
            return this;
        }

        public Builder setIsAutoRetryDownload(final boolean isAutoRetryDownload) {
            // Writes mIsAutoRetryDiskFull, which the download reads back through
            // getIsAutoRetryDownload.
            this.mIsAutoRetryDiskFull = isAutoRetryDownload;
            return this;
        }

        public Builder setIsAutoDownload(final boolean isAutoDownload) {
            this.mIsAutoDownload = isAutoDownload;
            return this;
        }

        public Builder setIsFullyWatched(final boolean isFullyWatched) {
            this.mIsFullyWatched = isFullyWatched;
            return this;
        }

        public Builder setProfileId(@Nonnull final Optional<String> profileId) {
            // Not null-checked here. A null Optional throws in build(), and a Builder created from
            // a key must call this before build().
            this.mProfileId = profileId;
            return this;
        }

        /**
         * Adds the time since the last activity to the active execution duration.
         *
         * @return this for chaining
         */
        public Builder incrementExecutionActiveDurationFromLastTimeOfActivity() {
            // Does nothing while the timer is stopped, meaning neither timestamp is present.
            // Otherwise it adds the time since the last execution timestamp to the active bucket
            // and the time since the last queued timestamp to the queued bucket.
            if (!isDownloadTimerRunning()) {
                return this;
            }

            final long time = System.currentTimeMillis();
            // An absent timestamp contributes 0. Normally only one of the two timestamps is set,
            // so only one bucket grows, but persisted metrics can set both.
            final long queuedDuration = getDurationOrZero(mTimeToDownloadMetrics.getLastQueuedTimestampMs(), time);
            final long executionDuration = getDurationOrZero(mTimeToDownloadMetrics.getLastExecutionTimestampMs(), time);
            // For example, last execution at 10,000 ms and now 12,500 ms adds 2,500 to the active
            // total. The new timestamp then restarts the execution clock at now and clears the
            // queued one.
            this.mTimeToDownloadMetrics = new TimeToDownloadMetrics(mTimeToDownloadMetrics.getExecutionActiveDurationMs() + executionDuration,
                    mTimeToDownloadMetrics.getExecutionInactiveDurationMs(),
                    mTimeToDownloadMetrics.getExecutionDisabledDurationMs(),
                    mTimeToDownloadMetrics.getQueuedDurationMs() + queuedDuration,
                    Optional.of(time), Optional.<Long>absent());
            return this;
        }

        /**
         * Adds the time since the last activity to the inactive execution duration.
         *
         * @return this for chaining
         */
        public Builder incrementExecutionInactiveDurationFromLastTimeOfActivity() {
            // Same steps as the active variant, but the execution time goes to the inactive
            // bucket.
            if (!isDownloadTimerRunning()) {
                return this;
            }

            final long time = System.currentTimeMillis();
            final long queuedDuration = getDurationOrZero(mTimeToDownloadMetrics.getLastQueuedTimestampMs(), time);
            final long executionDuration = getDurationOrZero(mTimeToDownloadMetrics.getLastExecutionTimestampMs(), time);
            // Active and disabled totals carry over unchanged, and the queued total still grows by
            // any time queued.
            this.mTimeToDownloadMetrics = new TimeToDownloadMetrics(mTimeToDownloadMetrics.getExecutionActiveDurationMs(),
                    mTimeToDownloadMetrics.getExecutionInactiveDurationMs() + executionDuration,
                    mTimeToDownloadMetrics.getExecutionDisabledDurationMs(),
                    mTimeToDownloadMetrics.getQueuedDurationMs() + queuedDuration,
                    Optional.of(time), Optional.<Long>absent());
            return this;
        }

        /**
         * Adds the time since the last activity to the disabled execution duration.
         *
         * @return this for chaining
         */
        public Builder incrementExecutionDisabledDurationFromLastTimeOfActivity() {
            // Same steps again, crediting the elapsed execution time to the disabled bucket.
            if (!isDownloadTimerRunning()) {
                return this;
            }

            final long time = System.currentTimeMillis();
            final long queuedDuration = getDurationOrZero(mTimeToDownloadMetrics.getLastQueuedTimestampMs(), time);
            final long executionDuration = getDurationOrZero(mTimeToDownloadMetrics.getLastExecutionTimestampMs(), time);
            this.mTimeToDownloadMetrics = new TimeToDownloadMetrics(mTimeToDownloadMetrics.getExecutionActiveDurationMs(),
                    mTimeToDownloadMetrics.getExecutionInactiveDurationMs(),
                    mTimeToDownloadMetrics.getExecutionDisabledDurationMs() + executionDuration,
                    mTimeToDownloadMetrics.getQueuedDurationMs() + queuedDuration,
                    Optional.of(time), Optional.<Long>absent());
            return this;
        }

        /**
         * Adds the time since the last queued timestamp to the total queued duration.
         *
         * @return this for chaining
         */
        public Builder incrementQueuedTime() {
            // Adds only the time since the last queued timestamp. Afterwards the clock runs as
            // execution from now, with the queued timestamp cleared.
            if (!isDownloadTimerRunning()) {
                return this;
            }

            final long time = System.currentTimeMillis();
            // Absent when the last step was execution, which makes this call add 0.
            final long newQueuedDuration = getDurationOrZero(mTimeToDownloadMetrics.getLastQueuedTimestampMs(), time);

            this.mTimeToDownloadMetrics = new TimeToDownloadMetrics(mTimeToDownloadMetrics.getExecutionActiveDurationMs(),
                    mTimeToDownloadMetrics.getExecutionInactiveDurationMs(),
                    mTimeToDownloadMetrics.getExecutionDisabledDurationMs(),
                    mTimeToDownloadMetrics.getQueuedDurationMs() + newQueuedDuration,
                    Optional.of(time), Optional.<Long>absent());
            return this;
        }

        /**
         * Marks now as the last queued time and clears the last execution time.
         *
         * @return this for chaining
         */
        public Builder setLastQueuedTime() {
            // Records a timestamp without adding time. Any time since the previous timestamp is
            // dropped unless an increment method runs first, so callers increment before
            // switching.
            if (!isDownloadTimerRunning()) {
                return this;
            }

            final long time = System.currentTimeMillis();

            // Clears the execution timestamp and sets the queued one, so later increments measure
            // queued time from now.
            this.mTimeToDownloadMetrics = new TimeToDownloadMetrics(mTimeToDownloadMetrics.getExecutionActiveDurationMs(),
                    mTimeToDownloadMetrics.getExecutionInactiveDurationMs(),
                    mTimeToDownloadMetrics.getExecutionDisabledDurationMs(),
                    mTimeToDownloadMetrics.getQueuedDurationMs(),
                    Optional.<Long>absent(), Optional.of(time));
            return this;
        }

        /**
         * Marks now as the last execution time and clears the last queued time.
         *
         * @return this for chaining
         */
        public Builder setLastActiveTime() {
            // Like setLastQueuedTime, it drops elapsed time unless an increment ran first. It only
            // has an effect while the timer is running.
            if (!isDownloadTimerRunning()) {
                return this;
            }

            final long time = System.currentTimeMillis();

            this.mTimeToDownloadMetrics = new TimeToDownloadMetrics(mTimeToDownloadMetrics.getExecutionActiveDurationMs(),
                    mTimeToDownloadMetrics.getExecutionInactiveDurationMs(),
                    mTimeToDownloadMetrics.getExecutionDisabledDurationMs(),
                    mTimeToDownloadMetrics.getQueuedDurationMs(),
                    Optional.of(time), Optional.<Long>absent());
            return this;
        }

        /**
         * Starts the download timer by marking now as the last execution time.
         *
         * @return this for chaining
         */
        public Builder startDownloadTimer() {
            // Not guarded by isDownloadTimerRunning. Besides persistence, it is the only way to
            // move a stopped timer to running, and it keeps the totals accumulated so far.
            final long time = System.currentTimeMillis();

            this.mTimeToDownloadMetrics = new TimeToDownloadMetrics(mTimeToDownloadMetrics.getExecutionActiveDurationMs(),
                    mTimeToDownloadMetrics.getExecutionInactiveDurationMs(),
                    mTimeToDownloadMetrics.getExecutionDisabledDurationMs(),
                    mTimeToDownloadMetrics.getQueuedDurationMs(),
                    Optional.of(time), Optional.<Long>absent());
            return this;
        }

        /**
         * Stops the download timer by clearing both the last execution and last queued times.
         *
         * @return this for chaining
         */
        public Builder stopDownloadTimer() {
            // Clears both timestamps and keeps the totals. After this, every guarded timer method
            // does nothing until the timer is started again.
            this.mTimeToDownloadMetrics = new TimeToDownloadMetrics(mTimeToDownloadMetrics.getExecutionActiveDurationMs(),
                    mTimeToDownloadMetrics.getExecutionInactiveDurationMs(),
                    mTimeToDownloadMetrics.getExecutionDisabledDurationMs(),
                    mTimeToDownloadMetrics.getQueuedDurationMs(),
                    Optional.<Long>absent(), Optional.<Long>absent());
            return this;
        }

        public Builder resetTimeToDownloadMetrics() {
            // Zeroes all totals and also stops the timer, since UNSTARTED has no timestamps.
            this.mTimeToDownloadMetrics = TimeToDownloadMetrics.UNSTARTED;
            return this;
        }

        public Builder setTimeToDownloadMetricsFromPersistence(final long executionActiveDurationMs, final long executionInactiveDurationMs,
                                                               final long executionDisabledDurationMs, final long queuedDurationMs,
                                                               @Nonnull final Optional<Long> lastExecutionTimestampMs,
                                                               @Nonnull final Optional<Long> lastQueuedTimestampMs) {
            // Negative persisted totals are clamped to 0, so -5 becomes 0. The timestamps are
            // taken as given, so a persisted timestamp can leave the timer running.
            this.mTimeToDownloadMetrics = new TimeToDownloadMetrics(Math.max(executionActiveDurationMs, 0),
                    Math.max(executionInactiveDurationMs, 0), Math.max(executionDisabledDurationMs, 0),
                    Math.max(queuedDurationMs, 0),
                    lastExecutionTimestampMs, lastQueuedTimestampMs);
            return this;
        }

        private boolean isDownloadTimerRunning() {
            // Counts as running while either timestamp is present.
            return mTimeToDownloadMetrics.getLastExecutionTimestampMs().isPresent()
                    || mTimeToDownloadMetrics.getLastQueuedTimestampMs().isPresent();
        }

        private long getDurationOrZero(final Optional<Long> previousTime, final long currentTime) {
            // An absent previous time yields currentTime - currentTime = 0. A clock that moved
            // backwards is clamped to 0: previous 9,000 and now 8,000 gives 0.
            return Math.max(currentTime - previousTime.or(currentTime), 0);
        }

        public Builder setErrorKPIMetricsFromPersistence(final int unexpectedErrorsSinceBaseline, final int byDesignErrorsSinceBaseline,
                                                         final int unexpectedErrorsSinceMilestone, final int byDesignErrorsSinceMilestone,
                                                         final int timesAvailableWithoutErrors, final int timesUnavailableWithUnexpectedErrors,
                                                         final int timesUnavailableWithUnexpectedAndByDesignErrors, final int timesUnavailableWithByDesignErrors) {
            // Each persisted count is clamped at 0 before construction, so the ErrorKPIMetrics
            // non-negative checks cannot throw on stored data.
            return setErrorKPIMetrics(new ErrorKPIMetrics(Math.max(unexpectedErrorsSinceBaseline, 0),
                    Math.max(byDesignErrorsSinceBaseline, 0), Math.max(unexpectedErrorsSinceMilestone, 0),
                    Math.max(byDesignErrorsSinceMilestone, 0), Math.max(timesAvailableWithoutErrors, 0),
                    Math.max(timesUnavailableWithUnexpectedErrors, 0), Math.max(timesUnavailableWithUnexpectedAndByDesignErrors, 0),
                    Math.max(timesUnavailableWithByDesignErrors, 0)));
        }

        public Builder setErrorKPIMetrics(@Nonnull final ErrorKPIMetrics errorKPIMetrics) {
            this.mErrorKPIMetrics = checkNotNull(errorKPIMetrics, "metrics");
            return this;
        }

        public Builder resetErrorKPIMetrics() {
            // Returns all eight counters to zero.
            this.mErrorKPIMetrics = ErrorKPIMetrics.UNSTARTED;
            return this;
        }
    }

    /**
     * Represents metrics that support error related KPI tracking.
     */
    public static class ErrorKPIMetrics {

        /**
         * All counters are zero, so getStatusSinceBaseline returns NO_ERRORS and both availability
         * methods return absent.
         */
        static final ErrorKPIMetrics UNSTARTED = new ErrorKPIMetrics(0, 0, 0, 0, 0, 0, 0, 0);

        private final int mUnexpectedErrorsSinceBaseline;
        private final int mByDesignErrorsSinceBaseline;
        private final int mUnexpectedErrorsSinceMilestone;
        private final int mByDesignErrorsSinceMilestone;
        private final int mTimesAvailableWithoutErrors;
        private final int mTimesUnavailableWithUnexpectedErrors;
        private final int mTimesUnavailableWithUnexpectedAndByDesignErrors;
        private final int mTimesUnavailableWithByDesignErrors;

        /**
         * Package-private. Every count must be non-negative or the constructor throws, which is
         * why the Builder clamps persisted values first.
         */
        ErrorKPIMetrics(@Nonnegative final int unexpectedErrorsSinceBaseline, @Nonnegative final int byDesignErrorsSinceBaseline,
                        @Nonnegative final int unexpectedErrorsSinceMilestone, @Nonnegative final int byDesignErrorsSinceMilestone,
                        @Nonnegative final int timesAvailableWithoutErrors, @Nonnegative final int timesUnavailableWithUnexpectedErrors,
                        @Nonnegative final int timesUnavailableWithUnexpectedAndByDesignErrors, @Nonnegative final int timesUnavailableWithByDesignErrors) {
            this.mUnexpectedErrorsSinceBaseline = Preconditions2.checkNonNegative(unexpectedErrorsSinceBaseline, "unexpectedErrorsSinceBaseline");
            this.mByDesignErrorsSinceBaseline = Preconditions2.checkNonNegative(byDesignErrorsSinceBaseline, "byDesignErrorsSinceBaseline");
            this.mUnexpectedErrorsSinceMilestone = Preconditions2.checkNonNegative(unexpectedErrorsSinceMilestone, "unexpectedErrorsSinceMilestone");
            this.mByDesignErrorsSinceMilestone = Preconditions2.checkNonNegative(byDesignErrorsSinceMilestone, "byDesignErrorsSinceMilestone");
            this.mTimesAvailableWithoutErrors = Preconditions2.checkNonNegative(timesAvailableWithoutErrors, "timesAvailableWithoutErrors");
            this.mTimesUnavailableWithUnexpectedErrors =
                    Preconditions2.checkNonNegative(timesUnavailableWithUnexpectedErrors, "timesUnavailableWithUnexpectedErrors");
            this.mTimesUnavailableWithUnexpectedAndByDesignErrors = Preconditions2.checkNonNegative(timesUnavailableWithUnexpectedAndByDesignErrors,
                    "timesUnavailableWithUnexpectedAndByDesignErrors");
            this.mTimesUnavailableWithByDesignErrors =
                    Preconditions2.checkNonNegative(timesUnavailableWithByDesignErrors, "timesUnavailableWithByDesignErrors");
        }

        /**
         * @return the number of unexpected errors encountered since this error baseline was established.
         */
        @Nonnegative
        public int getUnexpectedErrorCountSinceBaseline() {
            return mUnexpectedErrorsSinceBaseline;
        }

        /**
         * @return the number of by design errors encountered since this error baseline was established.
         */
        @Nonnegative
        public int getByDesignErrorCountSinceBaseline() {
            return mByDesignErrorsSinceBaseline;
        }

        /**
         * @return the number of errors of all types encountered since this error baseline was established.
         */
        @Nonnegative
        public int getErrorCountSinceBaseline() {
            // The sum of the two baseline counters, for example 2 unexpected plus 3 by-design
            // gives 5.
            return mUnexpectedErrorsSinceBaseline + mByDesignErrorsSinceBaseline;
        }

        /**
         * @return an error status result enum describing whether unexpected and/or by design errors (or none at all)
         *      were encountered since the error baseline for this download.
         */
        public ErrorStatusResult getStatusSinceBaseline() {

            // The combined case is tested first. Otherwise a download with both kinds of error
            // would match the unexpected-only branch. With 2 unexpected and 0 by-design, the
            // second branch returns ENCOUNTERED_UNEXPECTED_ERRORS.
            if (getUnexpectedErrorCountSinceBaseline() > 0 && getByDesignErrorCountSinceBaseline() > 0) {
                return ErrorStatusResult.ENCOUNTERED_UNEXPECTED_AND_BY_DESIGN_ERRORS;

            } else if (getUnexpectedErrorCountSinceBaseline() > 0) {
                return ErrorStatusResult.ENCOUNTERED_UNEXPECTED_ERRORS;

            } else if (getByDesignErrorCountSinceBaseline() > 0) {
                return ErrorStatusResult.ENCOUNTERED_BY_DESIGN_ERRORS;

            } else {
                return ErrorStatusResult.NO_ERRORS;
            }
        }

        /**
         * @return the number of unexpected errors encountered since the initial download milestone was reached.
         */
        @Nonnegative
        public int getUnexpectedErrorCountSinceMilestone() {
            return mUnexpectedErrorsSinceMilestone;
        }

        /**
         * @return the number of by design errors encountered since the initial download milestone was reached.
         */
        @Nonnegative
        public int getByDesignErrorCountSinceMilestone() {
            return mByDesignErrorsSinceMilestone;
        }

        @Nonnegative
        public int getTimesAvailableWithoutErrors() {
            return mTimesAvailableWithoutErrors;
        }

        @Nonnegative
        public int getTimesUnavailableWithUnexpectedErrors() {
            return mTimesUnavailableWithUnexpectedErrors;
        }

        @Nonnegative
        public int getTimesUnavailableWithUnexpectedAndByDesignErrors() {
            return mTimesUnavailableWithUnexpectedAndByDesignErrors;
        }

        @Nonnegative
        public int getTimesUnavailableWithByDesignErrors() {
            return mTimesUnavailableWithByDesignErrors;
        }

        @Nonnull
        public String baselineErrorsAsQosNote() {
            // Prints the baseline counters, for example "{s2=3, s3=1}".
            return MoreObjects.toStringHelper("")
                    .add("s2", mUnexpectedErrorsSinceBaseline)
                    .add("s3", mByDesignErrorsSinceBaseline)
                    .toString();
        }

        @Nonnull
        public String totalErrorsAsQosNote() {
            // Prints the milestone counters in the same layout as baselineErrorsAsQosNote.
            return MoreObjects.toStringHelper("")
                    .add("s2", mUnexpectedErrorsSinceMilestone)
                    .add("s3", mByDesignErrorsSinceMilestone)
                    .toString();
        }

        @Nonnull
        public String allErrorsAsQosNote() {
            // Each value reads baseline/milestone. For example, 1 and 4 unexpected with 0 and 2
            // by-design give "{s2=1/4, s3=0/2}".
            return MoreObjects.toStringHelper("")
                    .add("s2", String.format("%d/%d", mUnexpectedErrorsSinceBaseline, mUnexpectedErrorsSinceMilestone))
                    .add("s3", String.format("%d/%d", mByDesignErrorsSinceBaseline, mByDesignErrorsSinceMilestone))
                    .toString();
        }

        /**
         * @return Number between 0 and 1, where 1=100%; absent if availability has not been measured yet.
         */
        @Nonnull
        public Optional<Float> availabilityUnexpectedErrorsOnly() {
            final float numerator = mTimesAvailableWithoutErrors;
            // Unavailability caused only by by-design errors is left out of the denominator. With
            // ok 3, unexpected 1, combined 0 and by-design 5, the result is 3 / 4 = 0.75.
            final float denominator = numerator + mTimesUnavailableWithUnexpectedErrors + mTimesUnavailableWithUnexpectedAndByDesignErrors;
            // With no measurements the denominator is 0, and absent is returned instead of
            // dividing by zero.
            if (denominator == 0.0f) {
                return Optional.absent();
            }
            // The min call caps the ratio at 1.0.
            return Optional.of(Math.min(1.0f, numerator / denominator));
        }

        /**
         * @return Number between 0 and 1, where 1=100%; absent if availability has not been measured yet.
         */
        @Nonnull
        public Optional<Float> availabilityAllErrorTypes() {
            final float numerator = mTimesAvailableWithoutErrors;
            // Counts every unavailability. The same counts as above give 3 / 9, about 0.333.
            final float denominator = numerator + mTimesUnavailableWithUnexpectedErrors + mTimesUnavailableWithUnexpectedAndByDesignErrors
                    + mTimesUnavailableWithByDesignErrors;
            if (denominator == 0.0f) {
                return Optional.absent();
            }
            return Optional.of(Math.min(1.0f, numerator / denominator));
        }

        @Nonnull
        public String availabilityAsQosNote() {
            // For example, ok 3, unexpected 1, combined 0 and by-design 5 print as "{ok=3,
            // unavl=1+0+5}".
            final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper("")
                    .add("ok", mTimesAvailableWithoutErrors)
                    .add("unavl", String.format("%d+%d+%d",
                            mTimesUnavailableWithUnexpectedErrors,
                            mTimesUnavailableWithUnexpectedAndByDesignErrors,
                            mTimesUnavailableWithByDesignErrors));
            return helper.toString();
        }

        @Override
        @Nonnull
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("Unexpected Errors (since baseline)", mUnexpectedErrorsSinceBaseline)
                    .add("By Design Errors (since baseline)", mByDesignErrorsSinceBaseline)
                    .add("Unexpected Errors (since milestone)", mUnexpectedErrorsSinceMilestone)
                    .add("By Design Errors (since milestone)", mByDesignErrorsSinceMilestone)
                    .add("Availability - No Errors", mTimesAvailableWithoutErrors)
                    .add("Availability - Unexpected Errors", mTimesUnavailableWithUnexpectedErrors)
                    .add("Availability - Unexpected and By Design Errors", mTimesUnavailableWithUnexpectedAndByDesignErrors)
                    .add("Availability - By Design Errors", mTimesUnavailableWithByDesignErrors)
                    .toString();
        }
    }

    /**
     * Represents metrics that support download time KPI tracking and analysis.
     */
    public static class TimeToDownloadMetrics {

        /**
         * Zero totals and no timestamps, so a Builder holding this instance reports its timer as
         * stopped.
         */
        static final TimeToDownloadMetrics UNSTARTED = new TimeToDownloadMetrics(0, 0, 0, 0, Optional.<Long>absent(), Optional.<Long>absent());

        private final long mExecutionActiveDurationMs;
        private final long mExecutionInactiveDurationMs;
        private final long mExecutionDisabledDurationMs;
        private final long mQueuedDurationMs;
        private final Optional<Long> mLastExecutionTimestampMs;
        private final Optional<Long> mLastQueuedTimestampMs;

        /**
         * Performs no checks. Totals stay non-negative only because the Builder derives them from
         * getDurationOrZero or clamps persisted values.
         */
        TimeToDownloadMetrics(@Nonnegative final long executionActiveDurationMs, @Nonnegative final long executionInactiveDurationMs,
                              @Nonnegative final long executionDisabledDurationMs, @Nonnegative final long queuedDurationMs,
                              @Nonnull final Optional<Long> lastExecutionTimestampMs,
                              @Nonnull final Optional<Long> lastQueuedTimestampMs) {
            mExecutionActiveDurationMs = executionActiveDurationMs;
            mExecutionInactiveDurationMs = executionInactiveDurationMs;
            mExecutionDisabledDurationMs = executionDisabledDurationMs;
            mQueuedDurationMs = queuedDurationMs;
            // The Builder's live timer methods leave at most one of the two timestamps set.
            // Persisted values can set both.
            mLastExecutionTimestampMs = lastExecutionTimestampMs;
            mLastQueuedTimestampMs = lastQueuedTimestampMs;
        }

        @Nonnegative
        public long getExecutionActiveDurationMs() {
            return mExecutionActiveDurationMs;
        }

        @Nonnegative
        public long getExecutionInactiveDurationMs() {
            return mExecutionInactiveDurationMs;
        }

        @Nonnegative
        public long getExecutionDisabledDurationMs() {
            return mExecutionDisabledDurationMs;
        }

        @Nonnegative
        public long getQueuedDurationMs() {
            return mQueuedDurationMs;
        }

        @Nonnull
        public Optional<Long> getLastExecutionTimestampMs() {
            return mLastExecutionTimestampMs;
        }

        @Nonnull
        public Optional<Long> getLastQueuedTimestampMs() {
            return mLastQueuedTimestampMs;
        }

        /**
         * @return a helpful String representation of this set of metrics
         */
        @Override
        public String toString() {
            // A time-of-day format in the default locale and time zone, so the date part is not
            // shown.
            final DateFormat formatter = DateFormat.getTimeInstance();
            final ToStringHelper toString = MoreObjects.toStringHelper(this);

            if (this.mLastQueuedTimestampMs.isPresent()) {
                toString.add("Last Queued Time", formatter.format(new Date(mLastQueuedTimestampMs.get())));
            }

            if (this.mLastExecutionTimestampMs.isPresent()) {
                toString.add("Last Execution Time", formatter.format(new Date(mLastExecutionTimestampMs.get())));
            }

            // Durations are truncated to whole seconds, so 1,999 ms prints as 1.
            toString.add("Queued Duration (sec)", TimeUnit.MILLISECONDS.toSeconds(mQueuedDurationMs));
            toString.add("Execution Duration: Active (sec)", TimeUnit.MILLISECONDS.toSeconds(mExecutionActiveDurationMs));
            toString.add("Execution Duration: Inactive (sec)", TimeUnit.MILLISECONDS.toSeconds(mExecutionInactiveDurationMs));
            toString.add("Execution Duration: Disabled (sec)", TimeUnit.MILLISECONDS.toSeconds(mExecutionDisabledDurationMs));
            return toString.toString();
        }
    }

    /**
     * Identifies a download by its asin and owner id. Both are non-null, and both take part in
     * equality.
     */
    static final class DownloadKey {
        static final String OPAQUE_KEY_VERSION = "1";
        static final String OPAQUE_VERSION_FIELD = "version";
        static final String OPAQUE_ASIN_FIELD = "asin";
        static final String OPAQUE_OWNER_FIELD = "owner";
        /**
         * Joins the fields as "key=value" pairs separated by "&". OPAQUE_KEY_READER splits the
         * same layout back into a map.
         */
        static final Joiner.MapJoiner OPAQUE_KEY_BUILDER = Joiner.on("&").withKeyValueSeparator("=");
        static final Splitter.MapSplitter OPAQUE_KEY_READER = Splitter.on("&").withKeyValueSeparator("=");

        private final String mAsin;
        private final String mOwnerId;

        /**
         * Both parts are required, so a DownloadKey never holds null and equals and hashCode need
         * no null handling.
         */
        DownloadKey(@Nonnull final String asin, @Nonnull final String ownerId) {
            this.mAsin = checkNotNull(asin, "asin");
            this.mOwnerId = checkNotNull(ownerId, "ownerId");
        }

        @Nonnull
        public String getAsin() {
            return mAsin;
        }

        @Nonnull
        public String getOwnerId() {
            return mOwnerId;
        }

        @Override
        public boolean equals(final Object other) {
            if (this == other) {
                return true;
            }

            if (!(other instanceof DownloadKey)) {
                return false;
            }

            final DownloadKey target = (DownloadKey) other;

            // A key equals another only when both the asin and the owner id match.
            return Objects.equal(this.mAsin, target.mAsin)
                    && Objects.equal(this.mOwnerId, target.mOwnerId);
        }

        @Override
        public int hashCode() {
            // titleId and ownerId are guaranteed to be never null.
            return Objects.hashCode(this.mOwnerId, this.mAsin);
        }

        @Override
        public String toString() {
            // Masks the owner id. UserDownload.toString masks it the same way.
            return MoreObjects.toStringHelper(this)
                    .add("Asin", mAsin)
                    .add("Owner", DLog.maskString(mOwnerId))
                    .toString();
        }

        /**
         * Shareable serialized key
         */
        public String asOpaqueKey() {
            // ImmutableMap keeps insertion order, so the joined text is always version, asin,
            // owner. For asin "A1" and owner "o2" it is "version=1&asin=A1&owner=o2".
            final ImmutableMap<String, String> mapping = ImmutableMap.of(
                    OPAQUE_VERSION_FIELD, OPAQUE_KEY_VERSION,
                    OPAQUE_ASIN_FIELD, this.getAsin(),
                    OPAQUE_OWNER_FIELD, this.getOwnerId()
            );
            // The joined text is Base64-encoded from UTF-8 bytes. Android's DEFAULT flag wraps
            // long output and ends it with a newline, and decoding with DEFAULT accepts that.
            final String unencodedKey = OPAQUE_KEY_BUILDER.join(mapping);

            // Encode unencodedKey as a Base64 String
            return Base64.encodeToString(unencodedKey.getBytes(Charsets.UTF_8), Base64.DEFAULT);
        }

        /**
         * Reverses asOpaqueKey: decode the Base64 text, split it into fields, check the version,
         * then read the asin and owner.
         */
        public static DownloadKey fromOpaqueKey(final String opaqueKey) {
            // Decode the Base64 opaqueKey back to the unencoded key
            final String unencodedKey = new String(Base64.decode(opaqueKey, Base64.DEFAULT), Charsets.UTF_8);
            // Guava's map splitter throws IllegalArgumentException for an entry without "=" or a
            // repeated field name.
            final Map<String, String> fields = OPAQUE_KEY_READER.split(unencodedKey);

            // Any version other than OPAQUE_KEY_VERSION, including a missing one, throws
            // IllegalArgumentException.
            checkArgument(OPAQUE_KEY_VERSION.equals(fields.get(OPAQUE_VERSION_FIELD)), "Invalid download key(version)");

            // A missing asin or owner field throws NullPointerException with the given message.
            // For example, "version=1&asin=A1" alone fails at the owner check.
            final String asin = checkNotNull(fields.get(OPAQUE_ASIN_FIELD), "Invalid download key(title)");
            final String ownerId = checkNotNull(fields.get(OPAQUE_OWNER_FIELD), "Invalid download key(owner)");

            return new DownloadKey(asin, ownerId);
        }
    }
}
