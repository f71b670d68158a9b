/*
 * Stores user downloads in an SQLite database and rebuilds them from it. A write splits one
 * download into rows across the series, season, title, offer, drm, display message and download
 * tables inside one transaction, and marks the transaction successful only when every step reports
 * success. A read loads each table into a map keyed by offer or title ids and joins the maps in
 * memory, in an order where each map feeds the next, ending in a UserDownloadMemoryCache. Rows
 * that no download reaches any more are purged in a fixed cascade at start-up and on delete.
 * initializeInternal must run first; readAll, upsert and delete check an initialization latch
 * before touching the database.
 */
package com.amazon.avod.userdownload.internal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.content.DownloadStoreType;
import com.amazon.avod.content.urlvending.AudioTrackMetadata;
import com.amazon.avod.core.constants.ContentType;
import com.amazon.avod.db.DBOpenHelperSupplier;
import com.amazon.avod.db.DBUtils;
import com.amazon.avod.drm.db.DrmRecord;
import com.amazon.avod.drm.db.DrmStoredRights;
import com.amazon.avod.drm.db.DrmStoredRights.LicenseType;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.MediaQuality;
import com.amazon.avod.media.download.error.DownloadExecutionErrorCode;
import com.amazon.avod.media.download.internal.db.DownloadErrorUtils;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.userdownload.DownloadDisplayMessage;
import com.amazon.avod.userdownload.DownloadVisibility;
import com.amazon.avod.userdownload.ProgressMilestone;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownload.ErrorKPIMetrics;
import com.amazon.avod.userdownload.UserDownload.TimeToDownloadMetrics;
import com.amazon.avod.userdownload.UserDownloadEventReporter;
import com.amazon.avod.userdownload.UserDownloadLocation;
import com.amazon.avod.userdownload.UserDownloadMetadata;
import com.amazon.avod.userdownload.UserDownloadMetadata.SeasonMetadata;
import com.amazon.avod.userdownload.UserDownloadState;
import com.amazon.avod.userdownload.UserDownloadType;
import com.amazon.avod.userdownload.internal.database.DownloadsDatabase;
import com.amazon.avod.userdownload.internal.database.DownloadsDatabaseUpgradeManager;
import com.amazon.avod.util.CursorUtils;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.amazon.avod.util.Preconditions2;
import com.amazon.avod.util.Throwables2;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Translates {@link UserDownload}s into their ContentValues form and
 * stores them in the database.
 *
 * <h1>Disk persistence Contract</h1>
 * {@link #upsert} a full {@link UserDownload} to the database
 * {@link #delete} a full {@link UserDownload} from the database.
 *
 * <h1>SQLite Failure Policy</h1>
 * All SQLite {@link SQLException SQLExceptions} and failures throw exceptions in
 * Weak Mode. They are logged and sent to QOS in Release Mode.
 */
public class UserDownloadDiskPersistence
{
    /**
     * Prepended to the method label of every reported persistence failure, so log lines and event
     * reports from this class share one prefix.
     */
    private static final String FAILURE_PREFIX = "UserDownloadDiskPersistence-FAILURE-";
    /**
     * Passed as the length argument to DLog.sanitize for exception messages and ContentValues
     * dumps alike, so changing it affects every sanitized failure note at once.
     */
    private static final int SENSITIVE_DATA_SANITIZATION_LENGTH = 0;
    /**
     * Used to flatten the director list into one column on write and to split it back on read, so
     * both sides must use the same character. Example: directors [A, B] are stored as A,B and read
     * back as [A, B] after trimming.
     */
    private static final char DIRECTOR_JOIN_CHAR = ',';

    /** This maintains the rule that deleted elements must be deleted from the persistence store. */
    private final ImmutableMap<UserDownloadState,UserDownloadState> STATE_TO_PERSIST =
        Preconditions2.checkFullKeyMappingWithBlacklist(UserDownloadState.class, ImmutableMap.
        <UserDownloadState,UserDownloadState>builder()
        .put(UserDownloadState.QUEUEING, UserDownloadState.QUEUED)
        .put(UserDownloadState.QUEUED, UserDownloadState.QUEUED)
        .put(UserDownloadState.WAITING, UserDownloadState.QUEUED)
        .put(UserDownloadState.PAUSED, UserDownloadState.PAUSED)
        .put(UserDownloadState.DOWNLOADING, UserDownloadState.QUEUED)
        .put(UserDownloadState.DOWNLOADED, UserDownloadState.DOWNLOADED)
        .put(UserDownloadState.DELETE_REQUESTED, UserDownloadState.DELETE_REQUESTED)
        .put(UserDownloadState.DELETING, UserDownloadState.DELETE_REQUESTED)
        .put(UserDownloadState.ERROR, UserDownloadState.ERROR).build(),
        ImmutableSet.of(UserDownloadState.DELETED));
    /**
     * Gives the fixed text stored in the media_quality column for each MediaQuality. The stored
     * text comes from this table, not from the enum's name(). checkFullKeyMapping receives the
     * enum class, so each constant is expected to have an entry.
     */
    private static final ImmutableMap<MediaQuality, String> QUALITY_SERIALIZER =
        Preconditions2.checkFullKeyMapping(MediaQuality.class, ImmutableMap.<MediaQuality,String>of(
        MediaQuality.LOWEST, "LOWEST",
        MediaQuality.LOW, "LOW",
        MediaQuality.MEDIUM, "MEDIUM",
        MediaQuality.HIGH, "HIGH",
        MediaQuality.HIGHEST, "HIGHEST"));
    /**
     * Inverse of QUALITY_SERIALIZER, filled by the static block below. newDownload uses it to turn
     * stored text back into a MediaQuality and falls back to LOW for any text it lacks.
     */
    private static final ImmutableMap<String, MediaQuality> QUALITY_DESERIALIZER;
    static
    {
        final ImmutableMap.Builder<String, MediaQuality> builder = new ImmutableMap.Builder<>();
        // Swaps each key and value. The serializer's strings are distinct, so each maps back to
        // exactly one quality. Example: the entry HIGH to "HIGH" becomes "HIGH" to HIGH.
        for (final Map.Entry<MediaQuality, String> entry : QUALITY_SERIALIZER.entrySet())
        {
            builder.put(entry.getValue(), entry.getKey());
        }
        QUALITY_DESERIALIZER = Preconditions2.checkFullValueMapping(MediaQuality.class, builder.build());
    }

    /**
     * Gates the entry points. initializeInternal starts it and completes it once the fields are
     * assigned; readAll, upsert and delete call checkInitialized before using the database.
     */
    private final InitializationLatch mInitializationLatch = new InitializationLatch(this);

    /**
     * Receives every persistence failure through reportFailureToQOS. It is assigned in
     * initializeInternal, so it must be set before any failure is reported.
     */
    private UserDownloadEventReporter mUserDownloadEventReporter;
    /**
     * Source of the SQLiteDatabase for every read and write. Each operation asks it for a database
     * again rather than keeping one in a field.
     */
    private DBOpenHelperSupplier mDBOpenHelperSupplier;
    /**
     * Jackson mapper for the audio_track_metadata_json column. It is created by
     * initializeAudioTrackMetadataCollection, which must run before putAudioTrackMetadataList or
     * getAudioTrackMetadataList is called.
     */
    private ObjectMapper mObjectMapper;
    /**
     * Jackson type for List<AudioTrackMetadata>. Passing it to readValue makes the parsed list
     * hold AudioTrackMetadata elements rather than plain maps.
     */
    private CollectionType mAudioTrackMetadataCollectionType;

    /**
     * Converts MediaErrorCode values to the names stored in the download_error_code and drm
     * error_code columns, and turns those names back into codes on read.
     */
    private final DownloadErrorUtils mDownloadErrorUtils;

    UserDownloadDiskPersistence(final @Nonnull DownloadErrorUtils downloadErrorUtils)
    {
        // The no-argument constructor below passes a new DownloadErrorUtils here; a caller can
        // hand in its own instance instead.
        mDownloadErrorUtils = Preconditions.checkNotNull(downloadErrorUtils, "downloadErrorUtils");
    }

    UserDownloadDiskPersistence()
    {
        this(new DownloadErrorUtils());
    }

    /**
     * Sets up the downloads database using the given {@link DownloadSharedComponents}.
     */
    void initialize(final @Nonnull Context context, final @Nonnull DownloadSharedComponents downloadSharedComponents)
    {
        // Builds a DBOpenHelperSupplier from a DownloadsDatabaseUpgradeManager (made from the app
        // UID manager, device properties and location config) and a DownloadsDatabase. It then
        // hands off to initializeInternal, which assigns the fields and runs start-up cleanup.
        initializeInternal(
            downloadSharedComponents.getEventReporter(),
            new DBOpenHelperSupplier(
                context,
                new DownloadsDatabaseUpgradeManager(
                    context,
                    downloadSharedComponents.getAppUidManager(),
                    downloadSharedComponents.getDeviceProperties(),
                    downloadSharedComponents.getLocationConfig()),
                new DownloadsDatabase()));
    }

    /**
     * @param dbOpenHelperSupplier Must not invoke its get() method until the {@link InitializationLatch}
     *                             associated with this {@link UserDownloadDiskPersistence} has been completed.
     */
    void initializeInternal(final @Nonnull UserDownloadEventReporter userDownloadEventReporter,
                            final @Nonnull DBOpenHelperSupplier dbOpenHelperSupplier)
    {
        // The latch is started before any field is assigned. The latch-checking entry points treat
        // the object as ready only once complete() runs below.
        mInitializationLatch.start(60, TimeUnit.SECONDS);
        mUserDownloadEventReporter = Preconditions.checkNotNull(userDownloadEventReporter, "userDownloadEventReporter");
        mDBOpenHelperSupplier = Preconditions.checkNotNull(dbOpenHelperSupplier, "dbOpenHelperSupplier");

        // Runs before the latch completes, because readAll reaches getAudioTrackMetadataList,
        // which needs mObjectMapper.
        initializeAudioTrackMetadataCollection();

        // Setup is done, so open our latch before touching the database
        mInitializationLatch.complete();

        // This is the first call to get() on the supplier, made after complete() as the
        // parameter's contract requires. Start-up cleanup runs in one transaction; if either step
        // throws, setTransactionSuccessful is skipped, endTransaction rolls back, and the
        // exception leaves initializeInternal.
        final SQLiteDatabase db = mDBOpenHelperSupplier.get().getWritableDatabase();

        try
        {
            db.beginTransaction();

            // The order matters. Orphan detection starts from the download table, so removing the
            // Deleted downloads first lets their title, offer and drm rows be purged in the same
            // pass.
            deleteDeletedRows(db);
            deleteOrphanedRows(db);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @VisibleForTesting
    void initializeAudioTrackMetadataCollection()
    {
        // Each call creates a fresh mapper and collection type and replaces any earlier ones.
        // initializeInternal calls it, and it can also be called on its own to prepare the JSON
        // helpers.
        mObjectMapper = new ObjectMapper();
        mAudioTrackMetadataCollectionType = mObjectMapper.getTypeFactory().constructCollectionType(List.class, AudioTrackMetadata.class);
    }

    /**
     * Load required information from the database into a {@link UserDownloadMemoryCache}.
     * Remember that {@link UserDownload}s are immutable so you will need to modify and put
     * the modified versions back into the cache.
     */
    @Nonnull
    public UserDownloadMemoryCache readAll()
    {
        // Guarded by the latch, so the tables are read only after setup has completed it.
        mInitializationLatch.checkInitialized();
        return readAllInternal();
    }

    /**
     * Writes a {@link UserDownload} to the database.
     *
     * @param updatedDownload The new {@link UserDownload} value you wish to write to the database.
     * @see #upsert(com.amazon.avod.userdownload.UserDownload, com.google.common.collect.ImmutableMap)
     */
    void upsert(final @Nonnull UserDownload updatedDownload) {
        // With an empty lookup map, both metadata branches find no entries and report success
        // without writing anything. Only the drm, display message and download rows are written.
        upsert(updatedDownload, ImmutableMap.<ContentType, OfferIndex>of());
    }

    /**
     * Writes a {@link UserDownload} to the database.
     *
     * @param updatedDownload The new {@link UserDownload} value you wish to write to the database.
     * @param offerAsinLookups The movie, season, and series asin information.
     */
    void upsert(
        final @Nonnull UserDownload updatedDownload,
        final @Nonnull ImmutableMap<ContentType, OfferIndex> offerAsinLookups)
    {
        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(updatedDownload, "updatedDownload");
        Preconditions.checkNotNull(offerAsinLookups, "offerAsinLookups");

        // All writes below share one transaction. The result flag is chained with &&, so after the
        // first step that returns false the later steps are skipped. The transaction is then left
        // unmarked and endTransaction rolls everything back.
        final SQLiteDatabase db = mDBOpenHelperSupplier.get().getWritableDatabase();

        // Processing as atomic DB transaction ...
        try
        {
            db.beginTransaction();

            // Persist metadata information
            boolean upsertResult = false;
            final UserDownloadMetadata metadata = updatedDownload.getTitleMetadata();
            final Optional<SeasonMetadata> seasonMetadata = metadata.getSeasonMetadata();
            // The presence of season metadata decides the shape of the write. An episode may write
            // series, season and episode rows; a movie writes only title rows.
            if (seasonMetadata.isPresent())
            {
                // Episode
                upsertResult = upsertEpisodeMetadata(updatedDownload, db, offerAsinLookups, metadata, seasonMetadata.get());
            }
            else
            {
                // Movie
                upsertResult = upsertMovieMetadata(updatedDownload, db, offerAsinLookups, metadata);

            }

            // Without a drm asset id the drm table is left alone, and the flag keeps the metadata
            // result.
            final Optional<String> maybeDrmAssetId = updatedDownload.getDrmAssetId();
            if (maybeDrmAssetId.isPresent())
            {
                // Passes the download's current drm record, which may be absent. In that case
                // upsertDrmRecord writes a row with null rights for this asset id.
                upsertResult = upsertResult && upsertDrmRecord(
                    ImmutableSet.of(updatedDownload), db, maybeDrmAssetId.get(), updatedDownload.getDrmRecord());
            }

            final ImmutableList<DownloadDisplayMessage> displayMessages = updatedDownload.getDownloadDisplayMessages();
            // Each message is upserted as its own row. An empty list returns true and leaves the
            // flag unchanged.
            upsertResult = upsertResult && upsertDisplayMessageRecords(
                ImmutableSet.of(updatedDownload), db, displayMessages);

            // Now that the breakdown tables and related data has been updated, finally, upsert (or insert if necessary) the download entry
            upsertResult = upsertResult && upsertDownloadEntry(db, updatedDownload);

            // Fails weakly when any step returned false. The failing helper has already logged and
            // reported which step failed, along with its column values or exception.
            Preconditions2.checkStateWeakly(upsertResult,
                    "DWNLD DB Upsert failed for disk persistence for %s while upserting the download entry",
                    updatedDownload);

            // Handle nesting.
            if (upsertResult)
            {
                // Only a fully successful pass marks the transaction. When this call is nested
                // inside an outer transaction, leaving it unmarked also makes the outer one roll
                // back when it ends.
                db.setTransactionSuccessful();
            }
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Deletes a {@link UserDownload} from the database.
     *
     * @param deletingDownload The {@link UserDownload} value for which you want to delete on disk.
     */
    void delete(final @Nonnull UserDownload deletingDownload)
    {
        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(deletingDownload, "download");
        final SQLiteDatabase db = mDBOpenHelperSupplier.get().getWritableDatabase();

        try
        {
            db.beginTransaction();
            // Download rows are keyed by offer ASIN and owner id. Deleting zero rows counts as
            // failure.
            boolean deleteResult = db.delete("download",
                    String.format("%s=? AND %s=?", "offer_asin", "user_id"),
                    new String[] { deletingDownload.getAsin(), deletingDownload.getOwnerId() }) > 0;

            // Message rows are deleted only when the in-memory download carries messages. In that
            // case at least one row must be removed for the delete to count as a success.
            if (!deletingDownload.getDownloadDisplayMessages().isEmpty())
            {
                deleteResult = deleteResult && db.delete("download_display_messages",
                        String.format("%s=? AND %s=?", "title_id", "user_id"),
                        new String[] { deletingDownload.getAsin(), deletingDownload.getOwnerId() }) > 0;
            }

            // Runs the orphan cascade inside the same transaction. The title, offer, season,
            // series and drm rows used only by this download go with it, or stay if the
            // transaction rolls back.
            deleteOrphanedRows(db);

            Preconditions2.checkStateWeakly(deleteResult, "DWNLD DB Deletion failed from disk persistence for %s",
                    deletingDownload);

            if (deleteResult)
            {
                db.setTransactionSuccessful();
            }
            else
            {
                // No ContentValues exist for a delete, so an empty note is reported.
                reportFailure(deletingDownload, "delete", "", false);
            }
        } catch (final SQLException sqlException) {
            // Exceptions from either delete or from the cascade land here. The transaction was not
            // marked, so endTransaction rolls it back, and propagateIfWeakMode may rethrow after
            // the failure has been reported.
            reportFailure(ImmutableSet.of(deletingDownload), "delete", sqlException);
            Throwables2.propagateIfWeakMode(sqlException);
        } finally {
            // Handle nesting.
            db.endTransaction();
        }
    }

    /**
     * Writes a {@link DrmRecord} to the database.
     *
     * @param downloads The {@link UserDownload} values for which to update the DrmRecord.
     * @param drmRecord The new {@link DrmRecord} value you wish to write to the database.
     */
    void updateDrmRecord(
        final @Nonnull ImmutableSet<UserDownload> downloads,
        final @Nonnull String drmAssetId,
        final @Nonnull DrmRecord drmRecord)
    {
        // No latch check is made here. mDBOpenHelperSupplier is assigned in initializeInternal, so
        // this must only be called after initialization.
        Preconditions.checkNotNull(downloads, "download");
        Preconditions.checkNotNull(drmAssetId, "drmRecord");
        Preconditions.checkNotNull(drmRecord, "drmStoredRights");
        final SQLiteDatabase db = mDBOpenHelperSupplier.get().getWritableDatabase();

        try
        {
            db.beginTransaction();

            // Wraps the record in Optional.of, so this path always writes full rights columns.
            // upsert differs: when its record is absent, null rights are written.
            final boolean upsertResult = upsertDrmRecord(
                downloads, db, drmAssetId, Optional.of(drmRecord));

            Preconditions2.checkStateWeakly(upsertResult,
                    "DWNLD DB Upsert failed for disk persistence for %s while updating drm info", drmAssetId);

            // Handle nesting.
            if (upsertResult)
            {
                db.setTransactionSuccessful();
            }
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Write main {@link UserDownload} object to disk.
     */
    private boolean upsertDownloadEntry(
        final @Nonnull SQLiteDatabase db,
        final @Nonnull UserDownload updatedDownload)
    {
        try
        {
            // ... now that the breakdown tables and related data has been updated, finally, upsert (or insert if necessary) the download entry
            final ContentValues downloadContentValues = new ContentValues();

            // Optional values go in through orNull, so an absent value becomes an SQL NULL.
            // newDownload turns these NULLs back into absent values with cursor.isNull checks.
            downloadContentValues.put("actual_runtime_ms",
                updatedDownload.getActualRuntimeInMs().orNull());
            downloadContentValues.put("last_retry_time_ms",
                updatedDownload.getLastRetryTimeMs().orNull());
            downloadContentValues.put("offer_asin", updatedDownload.getAsin());
            // Stored by the enum's name() and read back with AudioFormat.fromString.
            downloadContentValues.put("audio_format", updatedDownload.getAudioFormat().name());
            // Track ids are stored as one JSON string by DBUtils and decoded with
            // DBUtils.convertJSONToList in newDownload.
            downloadContentValues.put("audio_track_ids", DBUtils.convertListToJSON(
                    updatedDownload.getAudioTrackIds()));
            downloadContentValues.put("current_consecutive_retry_attempt",
                updatedDownload.getRetryAttempt().orNull());
            // The error code is stored by name through mDownloadErrorUtils so that fromErrorName
            // can rebuild it. An absent code writes an explicit NULL, which the reader maps back
            // to absent.
            if (updatedDownload.getPersistedErrorCode().isPresent())
            {
                downloadContentValues.put("download_error_code",
                    mDownloadErrorUtils.getErrorName(updatedDownload.getPersistedErrorCode().get()));
            }
            else
            {
                downloadContentValues.putNull("download_error_code");
            }
            downloadContentValues.put("manifest_url", updatedDownload.getUrl().orNull());
            downloadContentValues.put(
                "qos_session_id", updatedDownload.getSessionId().orNull());
            // Transient states are collapsed into stored ones through STATE_TO_PERSIST; for
            // example DOWNLOADING and WAITING are stored as QUEUED and DELETING as
            // DELETE_REQUESTED. DELETED has no entry in that map, so get would return null and the
            // chained call would throw. A deleted download must go through delete instead.
            downloadContentValues.put(
                "download_state", STATE_TO_PERSIST.get(updatedDownload.getState()).getPersistenceName());
            downloadContentValues.put( "download_type", updatedDownload.getType().getPersistenceName());
            downloadContentValues.put("drm_asset_id", updatedDownload.getDrmAssetId().orNull());
            downloadContentValues.put("file_size_kb", updatedDownload.getFileSizeBytes());
            // The current milestone is stored as its numeric value in is_ready_to_watch, and the
            // furthest milestone in furthest_milestone. newDownload rebuilds both with
            // ProgressMilestone.fromNumericValue.
            downloadContentValues.put("is_ready_to_watch", updatedDownload.getProgressMilestone().getNumericValue());
            downloadContentValues.put(
                "furthest_milestone", updatedDownload.getFurthestMilestone().getNumericValue());
            // Booleans are stored as 1 or 0 and read back with != 0. The same pattern is used for
            // the auto download, fully watched, adult content and captions flags.
            downloadContentValues.put(
                "has_notified_completion", updatedDownload.hasNotifiedCompletion() ? 1 : 0);
            // Serialized through the fixed quality table rather than name(); QUALITY_DESERIALIZER
            // does the read side.
            downloadContentValues.put(
                "media_quality", QUALITY_SERIALIZER.get(updatedDownload.getDownloadQuality()));
            downloadContentValues.put("percent_downloaded", updatedDownload.getPercentage());
            downloadContentValues.put("queue_priority", updatedDownload.getQueuePosition());
            downloadContentValues.put("queue_time", updatedDownload.getQueueTimeMs());
            // The absolute path is always stored; the relative path below is added only when
            // present.
            downloadContentValues.put(
                "storage_path", updatedDownload.getStoragePath().getAbsolutePath());
            downloadContentValues.put("storage_path_type",
                updatedDownload.getUserDownloadLocation().getPersistenceName());
            // When the relative path is absent, its key is not put at all. upsert uses
            // CONFLICT_REPLACE, which deletes the old row and inserts a new one, so the old
            // relative path is not carried over. The owning app specific id below works the same
            // way.
            if (updatedDownload.getRelativeStoragePath().isPresent())
            {
                downloadContentValues.put(
                    "relative_storage_path",
                    updatedDownload.getRelativeStoragePath().get().getPath());
            }
            downloadContentValues.put("user_id", updatedDownload.getOwnerId());
            downloadContentValues.put(
                "owning_app_package_name", updatedDownload.getOwningAppPackageName());
            if (updatedDownload.getOwningAppSpecificId().isPresent())
            {
                downloadContentValues.put(
                    "owning_app_specific_id",
                    updatedDownload.getOwningAppSpecificId().get());
            }
            // Visibility is stored with toString() and parsed back with
            // DownloadVisibility.fromVisibilityString.
            downloadContentValues.put("visibility", updatedDownload.getVisibility().toString());

            // The four duration counters are always written. The two last-seen timestamps are
            // optional and are stored as explicit NULLs when absent, so the reader can tell them
            // apart from zero.
            final TimeToDownloadMetrics timeToDownloadMetrics = updatedDownload.getTimeToDownloadMetrics();
            downloadContentValues.put("execution_active_duration_ms",
                timeToDownloadMetrics.getExecutionActiveDurationMs());
            downloadContentValues.put("execution_inactive_duration_ms",
                    timeToDownloadMetrics.getExecutionInactiveDurationMs());
            downloadContentValues.put("execution_disabled_duration_ms",
                    timeToDownloadMetrics.getExecutionDisabledDurationMs());
            downloadContentValues.put("queued_duration_ms",
                    timeToDownloadMetrics.getQueuedDurationMs());

            if (timeToDownloadMetrics.getLastExecutionTimestampMs().isPresent()) {
                downloadContentValues.put("execution_timestamp_ms",
                        timeToDownloadMetrics.getLastExecutionTimestampMs().get());
            } else {
                downloadContentValues.putNull("execution_timestamp_ms");
            }
            if (timeToDownloadMetrics.getLastQueuedTimestampMs().isPresent()) {
                downloadContentValues.put("queued_timestamp_ms",
                        timeToDownloadMetrics.getLastQueuedTimestampMs().get());
            } else {
                downloadContentValues.putNull("queued_timestamp_ms");
            }

            // Adds the JSON column only for a non-empty list. Otherwise the key is left out, and
            // after a replace the earlier JSON is not carried over.
            putAudioTrackMetadataList(downloadContentValues, updatedDownload.getAudioTrackMetadataList());

            // Persist download store type
            downloadContentValues.put("download_store_type", updatedDownload.getDownloadStoreType().toString());

            // All eight error KPI counters are stored as plain integers. On read they are handed
            // back together to setErrorKPIMetricsFromPersistence.
            final ErrorKPIMetrics kpiErrorMetrics = updatedDownload.getErrorKPIMetrics();
            downloadContentValues.put("num_unexpected_errors_since_last_baseline",
                    kpiErrorMetrics.getUnexpectedErrorCountSinceBaseline());
            downloadContentValues.put("num_by_design_errors_since_last_baseline",
                    kpiErrorMetrics.getByDesignErrorCountSinceBaseline());
            downloadContentValues.put("num_unexpected_errors_since_completion",
                    kpiErrorMetrics.getUnexpectedErrorCountSinceMilestone());
            downloadContentValues.put("num_by_design_errors_since_completion",
                    kpiErrorMetrics.getByDesignErrorCountSinceMilestone());
            downloadContentValues.put("num_times_available_without_errors",
                    kpiErrorMetrics.getTimesAvailableWithoutErrors());
            downloadContentValues.put("num_times_unavailable_with_unexpected_errors",
                    kpiErrorMetrics.getTimesUnavailableWithUnexpectedErrors());
            downloadContentValues.put("num_times_unavailable_with_unexpected_and_by_design_errors",
                    kpiErrorMetrics.getTimesUnavailableWithUnexpectedAndByDesignErrors());
            downloadContentValues.put("num_times_unavailable_with_by_design_errors",
                    kpiErrorMetrics.getTimesUnavailableWithByDesignErrors());

            // Persist isAutoDownload flag
            downloadContentValues.put("is_auto_download", updatedDownload.getIsAutoDownload() ? 1 : 0);

            // Persist IsFullyWatched flag
            downloadContentValues.put("is_fully_watched", updatedDownload.getIsFullyWatched() ? 1 : 0);

            // Persist associated profileId
            downloadContentValues.put("profile_id", updatedDownload.getProfileId().orNull());

            // insertWithOnConflict returns the new row id, or -1 when the insert fails without
            // throwing. Any non-positive id is treated as a failure.
            final long downloadRowId = upsert(db, "download", downloadContentValues);

            if (downloadRowId <= 0)
            {
                // The note lists every column with its value already passed through DLog.sanitize,
                // so it is reported with sanitize set to false.
                final String note = contentValuesToString(downloadContentValues);
                reportFailure(updatedDownload, "upsertDownloadEntry", note, false);
                DLog.warnf("DWNLD DB Failed to insert value for download: %s", updatedDownload);
                return false;
            }

            return true;
        } catch (final SQLException sqlException) {
            // Reported for this one download. propagateIfWeakMode may rethrow; otherwise returning
            // false stops the caller's && chain and leaves the transaction to roll back.
            reportFailure(ImmutableSet.of(updatedDownload), "upsertDownloadEntry", sqlException);
            Throwables2.propagateIfWeakMode(sqlException);
            return false;
        }
    }

    private boolean upsertEpisodeMetadata(
        final @Nonnull UserDownload updatedDownload,
        final @Nonnull SQLiteDatabase db,
        final @Nonnull ImmutableMap<ContentType, OfferIndex> offerAsinLookups,
        final @Nonnull UserDownloadMetadata metadata,
        final @Nonnull SeasonMetadata seasonMetadata)
    {
        boolean upsertResult;
        // Each of the three levels is written only when offerAsinLookups has an entry for it, and
        // a missing level counts as success. Example: a map holding only EPISODE writes just the
        // title and title_offer rows and leaves series and season rows untouched.
        final ImmutableSet<UserDownload> downloads = ImmutableSet.of(updatedDownload);
        // Upsert series and its offers
        final OfferIndex seriesOfferIndex = offerAsinLookups.get(ContentType.SERIES);
        // Series metadata and series offers are chained with &&, so the offers are skipped when
        // the series row fails.
        upsertResult = seriesOfferIndex != null
                     ? upsertSeriesMetadata(downloads, db, seriesOfferIndex.mTitleId,
                                          seasonMetadata.getSeriesTitle())
                       && upsertSeriesOffers(downloads, db, seriesOfferIndex)
                     : true;

        // Upsert season and its offers
        final OfferIndex seasonOfferIndex = offerAsinLookups.get(ContentType.SEASON);
        if (seasonOfferIndex != null)
        {
            // The season row is keyed by the season index's title id, while its other columns come
            // from seasonMetadata.
            upsertResult = upsertResult && upsertSeasonMetadata(
                downloads, db, seasonOfferIndex.mTitleId, seasonMetadata);
            upsertResult = upsertResult && upsertSeasonOffers(downloads, db, seasonOfferIndex);
        }

        // Upsert episode and its offers
        final OfferIndex episodeOfferIndex = offerAsinLookups.get(ContentType.EPISODE);
        if (episodeOfferIndex != null)
        {
            // Writes the episode's own title row. upsertTitleMetadataEntry also stores the season
            // ASIN from the metadata, which lets the reader link the episode to its season.
            upsertResult = upsertResult && upsertTitleMetadataEntry(
                downloads, db, episodeOfferIndex.mTitleId, metadata);
            upsertResult = upsertResult && upsertTitleOffers(downloads, db, episodeOfferIndex);
        }

        return upsertResult;
    }

    private boolean upsertMovieMetadata(
        final @Nonnull UserDownload updatedDownload,
        final @Nonnull SQLiteDatabase db,
        final @Nonnull ImmutableMap<ContentType, OfferIndex> offerAsinLookups,
        final @Nonnull UserDownloadMetadata metadata)
    {
        boolean upsertResult;
        final ImmutableSet<UserDownload> downloads = ImmutableSet.of(updatedDownload);
        // A movie with no MOVIE entry writes nothing and succeeds. Otherwise the title row is
        // written first, then its offers.
        final OfferIndex movieOfferIndex = offerAsinLookups.get(ContentType.MOVIE);
        upsertResult = movieOfferIndex == null
                     ? true
                     : upsertTitleMetadataEntry(downloads, db, movieOfferIndex.mTitleId, metadata)
                       && upsertTitleOffers(downloads, db, movieOfferIndex);

        return upsertResult;
    }

    boolean upsertSeasonAndSeriesData(
        final @Nonnull ImmutableSet<UserDownload> downloads,
        final @Nonnull OfferIndex seasonOffers,
        final @Nonnull OfferIndex seriesOffers,
        final @Nonnull SeasonMetadata seasonMetadata)
    {
        // Writes series then season data for all the given downloads in one transaction, and any
        // failure is reported against each download in the set. The return value tells the caller
        // whether this transaction was marked successful.
        Preconditions.checkNotNull(downloads, "download");
        Preconditions.checkNotNull(seasonOffers, "seasonIndex");
        Preconditions.checkNotNull(seriesOffers, "seriesIndex");
        Preconditions.checkNotNull(seasonMetadata, "seasonMetadata");

        boolean upsertResult = false;

        final SQLiteDatabase db = mDBOpenHelperSupplier.get().getWritableDatabase();
        try
        {
            db.beginTransaction();

            // The order is series, series offers, season, season offers, and && stops at the first
            // false.
            upsertResult =
                upsertSeriesMetadata(
                    downloads, db, seriesOffers.mTitleId, seasonMetadata.getSeriesTitle())
              && upsertSeriesOffers(downloads, db, seriesOffers)
              && upsertSeasonMetadata(downloads, db, seasonOffers.mTitleId, seasonMetadata)
              && upsertSeasonOffers(downloads, db, seasonOffers);

            Preconditions2.checkStateWeakly(upsertResult,
                    "DWNLD DB Upsert failed for disk persistence for %s while updating season/series info",
                    seasonMetadata.getSeasonAsin());

            // Handle nesting.
            if (upsertResult)
            {
                db.setTransactionSuccessful();
            }
        }
        finally
        {
            db.endTransaction();
        }
        return upsertResult;
    }

    private boolean upsertSeriesOffers(
        final @Nonnull ImmutableSet<UserDownload> downloads,
        final SQLiteDatabase db,
        final OfferIndex seriesOffers)
    {
        try
        {
            // Writes one series_offer row per offer, each keyed to the series title id. The loop
            // returns false at the first row that fails, leaving earlier rows for the transaction
            // to roll back. An empty offer list succeeds with no writes.
            for (final OfferId offer : seriesOffers.mOffers)
            {
                final ContentValues cv = new ContentValues();
                cv.put("series_asin", seriesOffers.mTitleId);
                cv.put("series_offer_asin", offer.getOfferId());
                cv.put("offer_format", offer.getOfferFormat());
                cv.put("offer_type", offer.getOfferType());

                final long seriesOfferRowId = upsert(db, "series_offer", cv);
                if (seriesOfferRowId <= 0)
                {
                    final String note = contentValuesToString(cv);
                    reportFailure(downloads, "upsertSeriesOffers", note, false);
                    DLog.warnf("DWNLD DB Failed to insert value for title %s (%s)",
                            seriesOffers.mTitleId, offer.getOfferId());
                    return false;
                }
            }
            return true;
        }
        catch (final SQLException sqlException)
        {
            reportFailure(downloads, "upsertSeriesOffers", sqlException);
            Throwables2.propagateIfWeakMode(sqlException);
            return false;
        }
    }

    /*
     * Return boolean type of upsert result.
     */
    private boolean upsertSeriesMetadata(
        final @Nonnull ImmutableSet<UserDownload> downloads,
        final @Nonnull SQLiteDatabase db,
        final @Nonnull String seriesTitleId,
        final @Nonnull String seriesTitle)
    {
        try
        {
            // The series table holds only the id and its title, which readSeriesMetadataTable
            // loads back into an id-to-title map.
            final ContentValues cv = new ContentValues();

            cv.put("series_asin", seriesTitleId);
            cv.put("series_title", seriesTitle);

            final long seriesRowId = upsert(db, "series", cv);

            if (seriesRowId <= 0)
            {
                final String note = contentValuesToString(cv);
                reportFailure(downloads, "upsertSeriesMetadata", note, false);
                DLog.warnf("DWNLD DB Failed to upsert series metadata for download: %s",
                        seriesTitleId);
                return false;
            }
            else
            {
                return true;
            }
        }
        catch (final SQLException sqlException)
        {
            reportFailure(downloads, "upsertSeriesMetadata", sqlException);
            Throwables2.propagateIfWeakMode(sqlException);
            return false;
        }
    }

    private boolean upsertSeasonOffers(
        final @Nonnull ImmutableSet<UserDownload> downloads,
        final SQLiteDatabase db,
        final OfferIndex seasonOffers)
    {
        try
        {
            // Same shape as upsertSeriesOffers, but rows go to season_offer and are keyed by the
            // season title id.
            for (final OfferId offer : seasonOffers.mOffers)
            {
                final ContentValues cv = new ContentValues();
                cv.put("season_asin", seasonOffers.mTitleId);
                cv.put("season_offer_asin", offer.getOfferId());
                cv.put("offer_format", offer.getOfferFormat());
                cv.put("offer_type", offer.getOfferType());

                final long seasonOfferRowId = upsert(db, "season_offer", cv);

                if (seasonOfferRowId <= 0)
                {
                    final String note = contentValuesToString(cv);
                    reportFailure(downloads, "upsertSeasonOffers", note, false);
                    DLog.warnf("DWNLD DB Failed to insert value for title %s (%s)",
                            seasonOffers.mTitleId, offer.getOfferId());
                    return false;
                }
            }
            return true;
        }
        catch (final SQLException sqlException)
        {
            reportFailure(downloads, "upsertSeasonOffers", sqlException);
            Throwables2.propagateIfWeakMode(sqlException);
            return false;
        }
    }

    /*
     * Return boolean type of upsert result.
     */
    private boolean upsertSeasonMetadata(
        final @Nonnull ImmutableSet<UserDownload> downloads,
        final @Nonnull SQLiteDatabase db,
        final @Nonnull String seasonTitleId,
        final @Nonnull SeasonMetadata metadata)
    {
        try
        {
            final ContentValues cv = new ContentValues();

            // season_asin is the primary id from the season offer index. series_offer_asin stores
            // metadata.getSeriesAsin(), which newSeasonMetadata later resolves through the offer
            // lookup map to reach the series row.
            cv.put("season_asin", seasonTitleId);
            cv.put("season_hero_image_url", metadata.getSeasonHeroImageUrl().orNull());
            cv.put("season_image_url", metadata.getSeasonImageUrl().orNull());
            cv.put("season_image_url_16x9", metadata.getSeasonImageUrl16x9().orNull());
            cv.put("season_number", metadata.getSeasonNumber());
            cv.put("season_synopsis", metadata.getSeasonSynopsis());
            cv.put("season_title", metadata.getSeasonTitle());
            cv.put("series_offer_asin", metadata.getSeriesAsin());

            final long seasonRowId = upsert(db, "season", cv);

            if (seasonRowId <= 0)
            {
                final String note = contentValuesToString(cv);
                reportFailure(downloads, "upsertSeasonMetadata", note, false);
                DLog.warnf("DWNLD DB Failed to upsert season metadata for download: %s",
                        seasonTitleId);
                return false;
            }
            else
            {
                return true;
            }
        }
        catch (final SQLException sqlException)
        {
            reportFailure(downloads, "upsertSeasonMetadata", sqlException);
            Throwables2.propagateIfWeakMode(sqlException);
            return false;
        }
    }

    /*
     * Return boolean type of upsert result.
     */
    private boolean upsertDrmRecord(
        final @Nonnull ImmutableSet<UserDownload> downloads,
        final @Nonnull SQLiteDatabase db,
        final @Nonnull String drmAssetId,
        final @Nonnull Optional<DrmRecord> drmRecordOptional)
    {
        try
        {
            final ContentValues cv = new ContentValues();

            // The asset id is the row key. Every other column is written on each call, either with
            // values or with NULLs, so a replace leaves no earlier rights behind.
            cv.put("drm_asset_id", drmAssetId);

            // With a record, the row gets the scheme, renderer, offline key id, optional error
            // name, license rights and last refresh time.
            if (drmRecordOptional.isPresent())
            {
                final DrmRecord drmRecord = drmRecordOptional.get();
                cv.put("drm_scheme", drmRecord.getDrmScheme().toString());
                cv.put("renderer_scheme", drmRecord.getRendererSchemeType().toString());
                cv.put("offline_keyid", drmRecord.getOfflineKeyId());
                // A null error code stays NULL, and readDrmRecord maps NULL back to a null code.
                cv.put("error_code", drmRecord.getErrorCode() == null ? null
                        : mDownloadErrorUtils.getErrorName(drmRecord.getErrorCode()));

                final DrmStoredRights storedRights = drmRecord.getDrmStoredRights();
                cv.put("expiry", storedRights.getExpiryTimeInSeconds());
                // The license type is stored by its DB name. readDrmStoredRights treats a null or
                // empty type as no stored rights at all.
                cv.put("type", storedRights.getLicenseType().getDBName());
                cv.put("view_hours", storedRights.getViewingHours());
                cv.put("last_refresh_sec", drmRecord.getLastLicenseRefreshSecs());
            }
            else
            {
                // Without a record, the rights columns become NULL and the refresh time becomes 0.
                // On read, the NULL type makes readDrmStoredRights return no data, so
                // readDrmRecord yields no record and the download comes back with an absent drm
                // record.
                cv.putNull("drm_scheme");
                cv.putNull("renderer_scheme");
                cv.putNull("offline_keyid");
                cv.putNull("error_code");
                cv.putNull("expiry");
                cv.putNull("type");
                cv.putNull("view_hours");
                cv.put("last_refresh_sec", 0L);
            }

            final long drmRecordRowId = upsert(db, "drm", cv);

            if (drmRecordRowId <= 0)
            {
                final String note = contentValuesToString(cv);
                reportFailure(downloads, "upsertDrmRecord", note, false);
                DLog.warnf("DWNLD DB Failed to upsert DrmStoredRights for drmAssetId: %s",
                        drmAssetId);
                return false;
            }
            else
            {
                return true;
            }
        }
        catch (final SQLException sqlException)
        {
            reportFailure(downloads, "upsertDrmRecord", sqlException);
            Throwables2.propagateIfWeakMode(sqlException);
            return false;
        }
    }

    /*
     * Return boolean type of upsert result.
     */
    private boolean upsertDisplayMessageRecords(
        final @Nonnull ImmutableSet<UserDownload> downloads,
        final @Nonnull SQLiteDatabase db,
        final @Nonnull ImmutableList<DownloadDisplayMessage> displayMessages)
    {
        try
        {
            // Each message becomes its own row holding title, user, location, actions, body, and
            // the optional title and reason. An empty list writes nothing and returns true.
            for (final DownloadDisplayMessage displayMessage : displayMessages)
            {
                final ContentValues cv = new ContentValues();

                cv.put("title_id", displayMessage.getTitleId());
                cv.put("user_id", displayMessage.getUserId());
                // The location is stored by name. deleteDisplayMessageRecord matches on it
                // together with the title id and user id.
                cv.put("location", displayMessage.getLocation().getLocationName());
                cv.put("actions", displayMessage.getActionsForPersistence());
                cv.put("message_body", displayMessage.getMessageBody());
                final Optional<String> messageTitle = displayMessage.getMessageTitle();
                // The optional title and reason are written as explicit NULLs when absent, and
                // newDownloadDisplayMessage reads them back with Optional.fromNullable.
                if (messageTitle.isPresent())
                {
                    cv.put("message_title", messageTitle.get());
                }
                else
                {
                    cv.putNull("message_title");
                }
                final Optional<String> reason = displayMessage.getReason();
                if (reason.isPresent())
                {
                    cv.put("error_code_type", reason.get());
                }
                else
                {
                    cv.putNull("error_code_type");
                }

                final long displayMessageRowId = upsert(db, "download_display_messages", cv);

                if (displayMessageRowId <= 0)
                {
                    final String note = contentValuesToString(cv);
                    reportFailure(downloads, "upsertDisplayMessageRecords", note, false);
                    DLog.warnf("DWNLD DB Failed to upsert DownloadDisplayMessages for titleId: %s",
                            displayMessage.getTitleId());
                    return false;
                }
            }
            return true;
        }
        catch (final SQLException sqlException)
        {
            reportFailure(downloads, "upsertDisplayMessageRecords", sqlException);
            Throwables2.propagateIfWeakMode(sqlException);
            return false;
        }
    }

    void deleteDisplayMessageRecord(
            final @Nonnull UserDownload download, final @Nonnull DownloadDisplayMessage messageToDelete)
    {
        Preconditions.checkNotNull(download, "download");
        Preconditions.checkNotNull(messageToDelete, "messageToDelete");
        final SQLiteDatabase db = mDBOpenHelperSupplier.get().getWritableDatabase();

        try
        {
            db.beginTransaction();

            // Matches on title id, user id and location name. Deleting zero rows counts as failure
            // and leaves the transaction unmarked.
            final String whereClause = String.format("%s=? AND %s=? AND %s=?", "title_id", "user_id", "location");
            final String[] whereArgs = new String[] {
                    messageToDelete.getTitleId(), messageToDelete.getUserId(), messageToDelete.getLocation().getLocationName() };
            final boolean deleteResult = db.delete("download_display_messages", whereClause, whereArgs) > 0;

            Preconditions2.checkStateWeakly(deleteResult,
                    "DWNLD DB Deletion failed from disk persistence for %s while deleting display message", download);

            if (deleteResult)
            {
                db.setTransactionSuccessful();
            }
            else
            {
                // Nothing was deleted and nothing was thrown, so an empty note is reported.
                reportFailure(download, "deleting download display message", "", false);
            }
        } catch (final SQLException sqlException)
        {
            // The transaction is not marked, so endTransaction rolls back, and propagateIfWeakMode
            // may rethrow after the report.
            reportFailure(ImmutableSet.of(download), "deleting download display message", sqlException);
            Throwables2.propagateIfWeakMode(sqlException);
        } finally {
            // Handle nesting.
            db.endTransaction();
        }
    }

    boolean upsertTitleData(
        final @Nonnull ImmutableSet<UserDownload> downloads,
        final @Nonnull OfferIndex titleOffers,
        final @Nonnull UserDownloadMetadata metadata)
    {
        Preconditions.checkNotNull(downloads, "downloads");
        Preconditions.checkNotNull(titleOffers, "titleIndex");
        Preconditions.checkNotNull(metadata, "titleMetadata");

        boolean upsertResult = false;

        final SQLiteDatabase db = mDBOpenHelperSupplier.get().getWritableDatabase();
        try
        {
            db.beginTransaction();

            // Writes the title row, then its offers, for all the given downloads in one
            // transaction. The result says whether both succeeded and the transaction was marked.
            upsertResult = upsertTitleMetadataEntry(downloads, db, titleOffers.mTitleId, metadata)
                         && upsertTitleOffers(downloads, db, titleOffers);

            Preconditions2.checkStateWeakly(upsertResult,
                    "DWNLD DB Upsert failed for disk persistence for %s while updating title info",
                    titleOffers.mTitleId);

            if (upsertResult)
            {
                db.setTransactionSuccessful();
            }
        }
        finally
        {
            db.endTransaction();
        }
        return upsertResult;
    }

    private boolean upsertTitleMetadataEntry(
        final @Nonnull ImmutableSet<UserDownload> downloads,
        final @Nonnull SQLiteDatabase db,
        final @Nonnull String primaryIdentifier,
        final @Nonnull UserDownloadMetadata metadata)
    {
        try
        {
            // Directors are joined with DIRECTOR_JOIN_CHAR. newTitleMetadata splits on the same
            // character and trims each part.
            final String directorString = Joiner.on(DIRECTOR_JOIN_CHAR).join(metadata.getDirectors());
            final ContentValues contentValues = new ContentValues();
            contentValues.put("amazon_rating", metadata.getAmazonRating());
            contentValues.put("amazon_rating_count", metadata.getAmazonRatingCount());
            // The row key is the primary title id passed in by the caller, not a field taken from
            // the metadata.
            contentValues.put("asin", primaryIdentifier);
            // Content type is stored by name() and parsed with ContentType.lookup on read.
            contentValues.put("contenttype", metadata.getContentType().name());
            contentValues.put("credits_start_time", metadata.getCreditsStartTimeMillis());
            contentValues.put("episode_number", metadata.getEpisodeNumber());
            contentValues.put("hero_image_url", metadata.getHeroImageUrl().orNull());
            contentValues.put("image_url", metadata.getImageUrl().orNull());
            contentValues.put("image_url_16x9", metadata.getImageUrl16x9().orNull());
            contentValues.put("is_adult_content", metadata.isAdultContent() ? 1 : 0);
            contentValues.put("has_captions", metadata.hasCaptions() ? 1 : 0);
            contentValues.put("release_date", metadata.getReleaseDateEpochMicros());
            contentValues.put("runtime", metadata.getRuntime());
            contentValues.put("mpaa_rating", metadata.getMPAARating());
            contentValues.put("amr_rating", metadata.getAmazonMaturityRating());
            contentValues.put("directors", directorString);
            // An episode records its season's ASIN so newTitleMetadata can find the season. A
            // movie stores NULL, which the reader turns into absent season metadata.
            if (metadata.getSeasonMetadata().isPresent()) {
                contentValues.put("season_offer_asin", metadata.getSeasonMetadata().get().getSeasonAsin());
            } else {
                contentValues.putNull("season_offer_asin");
            }
            contentValues.put("synopsis", metadata.getSynopsis());
            contentValues.put("title", metadata.getTitle());

            final long rowId = upsert(db, "title", contentValues);

            if (rowId <= 0)
            {
                DLog.warnf("DWNLD DB Failed to upsert title metadata for download: %s",
                        primaryIdentifier);
                final String note = contentValuesToString(contentValues);
                reportFailure(downloads, "upsertTitleMetadataEntry", note, false);
                return false;
            }
            return true;
        } catch (final SQLException sqlException)
        {
            reportFailure(downloads, "upsertTitleMetadataEntry", sqlException);
            Throwables2.propagateIfWeakMode(sqlException);
            return false;
        }
    }

    /*
     * Insert title_offer table entries. Return boolean type of upsert result.
     */
    private boolean upsertTitleOffers(
        final @Nonnull ImmutableSet<UserDownload> downloads,
        final SQLiteDatabase db,
        final OfferIndex titleOffers)
    {
        try
        {
            // Writes one title_offer row per offer, mapping the offer id to the title id.
            // readOfferAsinsTable reads these rows back as offer-to-title lookups, which is how a
            // download's offer_asin finds its title.
            for (final OfferId offer : titleOffers.mOffers)
            {
                final ContentValues cv = new ContentValues();
                cv.put("asin", titleOffers.mTitleId);
                cv.put("offer_asin", offer.getOfferId());
                cv.put("offer_format", offer.getOfferFormat());
                cv.put("offer_type", offer.getOfferType());
                final long movieOfferRowId = upsert(db, "title_offer", cv);
                if (movieOfferRowId <= 0)
                {
                    final String note = contentValuesToString(cv);
                    reportFailure(downloads, "upsertTitleOffers", note, false);
                    DLog.warnf("DWNLD DB Failed to insert value for title %s (%s)",
                            titleOffers.mTitleId, offer.getOfferId());
                    return false;
                }
            }

            return true;
        }
        catch (final SQLException sqlException)
        {
            reportFailure(downloads, "upsertTitleOffers", sqlException);
            Throwables2.propagateIfWeakMode(sqlException);
            return false;
        }
    }

    private void deleteDeletedRows(final SQLiteDatabase db)
    {
        // Removes download rows whose state column holds the text Deleted. It is called only from
        // initializeInternal, before the orphan cascade.
        db.delete( "download",
                   String.format("%s=?", "download_state"),
                   new String[] { "Deleted" });
    }

    /**
     * Each statement follows one template: DELETE FROM A WHERE key NOT IN (SELECT A.key FROM A, B
     * WHERE A.link = B.link). An A row survives only if some A row with the same key joins to B.
     * For title_offer, every offer of a title is kept when any one of its offers has a download.
     * The order is title_offer from download, then title, season_offer, season, series_offer and
     * series, each checked against the step before it, and finally drm against download.
     * Reordering would leave orphans until a later pass.
     */
    private void deleteOrphanedRows(final SQLiteDatabase db)
    {
        // Unlink title_offer that does not have any download entry
        db.execSQL(String.format(
                "DELETE FROM %1$s WHERE %2$s NOT IN "
                + "(SELECT %1$s.%2$s FROM %1$s, %3$s WHERE %1$s.%4$s = %3$s.%5$s)",
                "title_offer",
                "asin",
                "download",
                "offer_asin",
                "offer_asin"));

        // Delete title entry that does not have any title_offer entry.
        db.execSQL(String.format(
                "DELETE FROM %1$s WHERE %2$s NOT IN "
                + "(SELECT %1$s.%2$s FROM %1$s, %3$s WHERE %1$s.%4$s = %3$s.%5$s)",
                "title",
                "asin",
                "title_offer",
                "asin",
                "asin"));

        // Season offers do not have any owning episodes, remove them
        db.execSQL(String.format(
                "DELETE FROM %1$s WHERE %2$s NOT IN "
                + "(SELECT %1$s.%2$s FROM %1$s, %3$s WHERE %1$s.%4$s = %3$s.%5$s)",
                "season_offer",
                "season_asin",
                "title",
                "season_offer_asin",
                "season_offer_asin"));

        // Delete any seasons that don't have matching season offers
        db.execSQL(String.format(
                "DELETE FROM %1$s WHERE %2$s NOT IN "
                + "(SELECT %1$s.%2$s FROM %1$s, %3$s WHERE %1$s.%4$s = %3$s.%5$s)",
                "season",
                "season_asin",
                "season_offer",
                "season_asin",
                "season_asin"));

        // Series offers do not have any owning seasons, remove them
        db.execSQL(String.format(
                "DELETE FROM %1$s WHERE %2$s NOT IN "
                + "(SELECT %1$s.%2$s FROM %1$s, %3$s WHERE %1$s.%4$s = %3$s.%5$s)",
                "series_offer",
                "series_asin",
                "season",
                "series_offer_asin",
                "series_offer_asin"));

        // Delete any series that don't have matching series offers
        db.execSQL(String.format(
                "DELETE FROM %1$s WHERE %2$s NOT IN "
                + "(SELECT %1$s.%2$s FROM %1$s, %3$s WHERE %1$s.%4$s = %3$s.%5$s)",
                "series",
                "series_asin",
                "series_offer",
                "series_asin",
                "series_asin"));

        // Remove drm records that don't have a download entry
        db.execSQL(String.format(
                "DELETE FROM %1$s WHERE %2$s NOT IN "
                + "(SELECT %1$s.%2$s FROM %1$s, %3$s WHERE %1$s.%4$s = %3$s.%5$s)",
                "drm",
                "drm_asset_id",
                "download",
                "drm_asset_id",
                "drm_asset_id"));
    }

    private UserDownloadMemoryCache readAllInternal()
    {
        // Loads the tables in dependency order. The offer-to-title lookup comes first, because
        // seasons, titles and downloads all resolve offer ids through it; series titles come
        // before seasons, seasons before titles, and all of these before downloads. Example: a
        // download with offer_asin O1, a title_offer row O1 to T1 and a title row T1 gets T1's
        // metadata.
        final ImmutableMap<String, String> offerAsinLookups = readOfferAsinsTable();
        final ImmutableMap<String, ParsedDataWithError<DrmRecord>> drmRecords =
            readDrmRecordTable();
        final ImmutableMap<String, String> seriesTitles = readSeriesMetadataTable();
        final ImmutableMap<String, SeasonMetadata> seasonMetadatas =
            readSeasonMetadataTable(offerAsinLookups, seriesTitles);
        final ImmutableMap<String, UserDownloadMetadata> titleMetadatas =
            readTitleMetadata(offerAsinLookups, seasonMetadatas);
        final ImmutableList<DownloadDisplayMessage> displayMessages =
                readDownloadDisplayMessagesTable();

        final ImmutableSet<UserDownload> downloads =
            readDownloadsTable(
                titleMetadatas, offerAsinLookups, drmRecords, displayMessages);

        // The cache keeps the offer lookup map alongside the rebuilt downloads.
        return new UserDownloadMemoryCache(
            offerAsinLookups, downloads);
    }

    @Nonnull
    private ImmutableMap<String, ParsedDataWithError<DrmRecord>> readDrmRecordTable()
    {
        // Reads every drm row into a map keyed by asset id. Each value carries the parsed record,
        // possibly null, plus parse errors that newDownload later reports against each download
        // using that asset.
        final Cursor drmCursor = mDBOpenHelperSupplier.get().getReadableDatabase().query("drm", null, null, null, null, null, null);

        final ImmutableMap.Builder<String, ParsedDataWithError<DrmRecord>> drmRecords = ImmutableMap.builder();

        while (drmCursor.moveToNext())
        {
            final String drmAssetId = CursorUtils.getStringFromCursor(drmCursor, "drm_asset_id");
            // A null key fails with a hard precondition check, not a weak one.
            Preconditions.checkNotNull(drmAssetId, "Primary key of drm table was null");

            final ParsedDataWithError<DrmRecord> drmRecord =  readDrmRecord(drmCursor);
            drmRecords.put(drmAssetId, drmRecord);
        }

        drmCursor.close();

        return drmRecords.build();
    }

    /**
     * Reads a single DrmRecord object from the provided cursor. Any problems found while parsing
     * the data into a DrmRecord object are recorded in the returned error list.
     *
     * @param drmCursor
     *               A cursor with the only restriction being that the current record must be
     *               a valid DrmRecord.
     */
    @Nonnull
    private ParsedDataWithError<DrmRecord> readDrmRecord(final Cursor drmCursor)
    {
        final List<String> errors = Lists.newArrayList();
        // Stored rights are parsed first. Without them no record is built, and only the rights'
        // errors are returned.
        final ParsedDataWithError<DrmStoredRights> parsedDrmStoredRights = readDrmStoredRights(drmCursor);

        errors.addAll(parsedDrmStoredRights.errors);
        if (parsedDrmStoredRights.data == null)
        {
            return new ParsedDataWithError<>(null, errors);
        }

        Preconditions.checkNotNull(
            CursorUtils.getStringFromCursor(drmCursor, "drm_asset_id"),
            "Primary key of drm table was null");

        final String drmSchemeString = CursorUtils.getStringFromCursor(drmCursor, "drm_scheme");
        final String originalRendererString = CursorUtils.getStringFromCursor(drmCursor, "renderer_scheme");
        final String offlineKeyId = CursorUtils.getStringFromCursor(drmCursor, "offline_keyid");
        final String errorString = CursorUtils.getStringFromCursor(drmCursor, "error_code");
        // Scheme strings are parsed outside the try, so their values are still available to build
        // the fallback record below.
        final DrmScheme drmScheme = DrmScheme.fromSchemeString(drmSchemeString);
        final Optional<RendererSchemeType> rendererSchemeType = RendererSchemeType.fromSchemeString(originalRendererString);
        final long lastLicenseRefreshTime = CursorUtils.getLongFromCursor(drmCursor, "last_refresh_sec");

        final RendererSchemeType intendedRendererSchemeType = rendererSchemeType.orNull();
        final DrmRecord drmRecord;
        RuntimeException methodError;
        try
        {
            final DrmStoredRights drmStoredRights = parsedDrmStoredRights.data;
            final MediaErrorCode errorCode = errorString == null ?
                null : mDownloadErrorUtils.fromErrorName(errorString);
            drmRecord = DrmRecord.fromPersistedData(
                                  drmScheme,
                                  intendedRendererSchemeType,
                                  offlineKeyId,
                                  drmStoredRights,
                                  errorCode,
                                  lastLicenseRefreshTime);
            return new ParsedDataWithError<>(drmRecord, errors);
        }
        catch (final RuntimeException runtimeException)
        {
            // A runtime failure while building the record is noted with the raw column values, and
            // the offline key id is masked before it goes into the message.
            methodError = runtimeException;
            errors.add(String.format("Bad data: "
                    + "DrmRecord: drmScheme=%s, rendererScheme=%s, offlineKeyId=%s, error=%s, storedRights=%s",
                    drmSchemeString,
                    originalRendererString,
                    DLog.maskString(offlineKeyId),
                    errorString,
                    parsedDrmStoredRights.data));
        }

        final DrmRecord backupDrmRecord;
        // When both scheme and renderer parsed, the fallback is a record with missing rights
        // tagged BAD_DRM_RECORD. When either is null, no record is returned.
        if (drmScheme != null && intendedRendererSchemeType != null)
        {
            backupDrmRecord = DrmRecord.forMissingRights(drmScheme, intendedRendererSchemeType,
                    DownloadExecutionErrorCode.BAD_DRM_RECORD);
        }
        else
        {
            backupDrmRecord = null;
        }
        // propagateIfWeakMode may rethrow after the fallback has been chosen; otherwise the
        // fallback and the error list are returned together.
        Throwables2.propagateIfWeakMode(methodError);
        return new ParsedDataWithError<>(backupDrmRecord, errors);
    }

    /**
     * Reads a single DrmStoredRights object from a cursor. Any problems found while parsing the
     * data into a DrmStoredRights object are recorded in the returned error list.
     *
     * @param drmCursor
     *               A cursor, the only restriction being that the current record should be
     *               a valid DrmRecord.
     */
    @Nonnull
    private ParsedDataWithError<DrmStoredRights> readDrmStoredRights(final Cursor drmCursor)
    {
        final String storedLicenseTypeAsString = CursorUtils.getStringFromCursor(drmCursor, "type");
        final LicenseType storedLicenseType = LicenseType.fromString(storedLicenseTypeAsString);
        final long expiryTime = CursorUtils.getLongFromCursor(drmCursor, "expiry");
        final long numberOfViewingHours = CursorUtils.getLongFromCursor(drmCursor, "view_hours");

        // A null or empty license type means the row holds no rights, which is what
        // upsertDrmRecord writes for an absent record. This returns no data and no errors.
        if (Strings.isNullOrEmpty(storedLicenseTypeAsString))
        {
            return new ParsedDataWithError<>(null);
        }

        try
        {
            return new ParsedDataWithError<>(DrmStoredRights.fromPersistedData(
                storedLicenseType, expiryTime, numberOfViewingHours));
        }
        catch (final RuntimeException runtimeException)
        {
            // propagateIfWeakMode may rethrow. Otherwise a missing-license placeholder is returned
            // with an error giving the stored type, expiry and viewing values.
            Throwables2.propagateIfWeakMode(runtimeException);
            return new ParsedDataWithError<>(
                DrmStoredRights.newMissingLicense(),
                String.format(
                    "Bad data: DrmStoredRights: licenseType=%s, expiry=%s, viewing=%s",
                    storedLicenseTypeAsString, expiryTime, numberOfViewingHours));
        }
    }

    @Nonnull
    private ImmutableMap<String, String> readOfferAsinsTable()
    {
        // Merges three tables into one map from offer id to title id, reading title offers, then
        // season offers, then series offers. For a repeated offer id the first mapping read is
        // kept, so title offers win. Example: O1 to T1 in title_offer and O1 to S1 in season_offer
        // leave O1 to T1 and log a duplicate.
        final Map<String, String> offerAsinLookups = new HashMap<>();

        addMasterMappings(offerAsinLookups, "title_offer", "offer_asin", "asin");
        addMasterMappings(offerAsinLookups, "season_offer", "season_offer_asin", "season_asin");
        addMasterMappings(offerAsinLookups, "series_offer", "series_offer_asin", "series_asin");

        return ImmutableMap.copyOf(offerAsinLookups);
    }

    private void addMasterMappings(final @Nonnull Map<String, String> map,
                                   final @Nonnull String table,
                                   final @Nonnull String offerColName,
                                   final @Nonnull String titleColName)
    {
        // Scans the whole table, taking keys from offerColName and values from titleColName.
        final Cursor cursor =
            mDBOpenHelperSupplier.get().getReadableDatabase().query(table, null, null, null, null, null, null);

        while (cursor.moveToNext())
        {
            final String offer = CursorUtils.getStringFromCursor(cursor, offerColName);
            final String asin = CursorUtils.getStringFromCursor(cursor, titleColName);

            if (!map.containsKey(offer))
            {
                map.put(offer, asin);
            }
            else
            {
                // This should never happen, it means there are two offers with the same ASIN.
                DLog.errorf("DWNLD DB duplicate key: %s in Table: %s ", offer, table);
            }
        }

        cursor.close();
    }

    private ImmutableMap<String, String> readSeriesMetadataTable()
    {
        // Maps each series id to its series title. ImmutableMap.Builder rejects duplicate keys
        // when build is called.
        final Cursor cursor = mDBOpenHelperSupplier.get().getReadableDatabase().query("series", null, null, null, null, null, null);

        final ImmutableMap.Builder<String, String> seriesMetadataMap = ImmutableMap.builder() ;
        while (cursor.moveToNext())
        {
            final String seriesOffer = CursorUtils.getStringFromCursor(cursor, "series_asin");
            final String seriesTitle = CursorUtils.getStringFromCursor(cursor, "series_title");
            seriesMetadataMap.put(seriesOffer, seriesTitle);
        }

        cursor.close();
        return seriesMetadataMap.build();
    }

    @Nonnull
    private ImmutableMap<String, SeasonMetadata> readSeasonMetadataTable(
        final @Nonnull ImmutableMap<String, String> offerAsinLookups,
        final @Nonnull ImmutableMap<String, String> seriesMetadata)
    {
        // Each built season is keyed by its getSeasonAsin() value; titles look up their season in
        // this map.
        final Cursor cursor = mDBOpenHelperSupplier.get().getReadableDatabase().query("season", null, null, null, null, null, null);

        final ImmutableMap.Builder<String, SeasonMetadata> seasonMetadata = ImmutableMap.builder();

        while (cursor.moveToNext())
        {
            final SeasonMetadata seasonInfo = newSeasonMetadata(cursor, offerAsinLookups, seriesMetadata);
            seasonMetadata.put(seasonInfo.getSeasonAsin(), seasonInfo);
        }
        cursor.close();
        return seasonMetadata.build();
    }

    private SeasonMetadata newSeasonMetadata(
        final @Nonnull Cursor cursor,
        final @Nonnull ImmutableMap<String, String> offerAsinLookups,
        final @Nonnull ImmutableMap<String, String> seriesMetadata)
    {
        // The stored series_offer_asin is resolved to a series id through the offer lookup, then
        // to the series title. Example: SO1, with lookup SO1 to S1 and series S1 titled X, gives
        // series id S1 and title X. When either lookup misses, null is passed to the builder.
        final String seriesAsin = offerAsinLookups.get(
            CursorUtils.getStringFromCursor(cursor, "series_offer_asin"));
        final String seriesTitle = seriesMetadata.get(seriesAsin);
        // Nullable text columns are wrapped with Optional.fromNullable; the season number is read
        // as an int.
        return UserDownloadMetadata.newSeasonMetadataBuilder()
                .setSeasonTitleId(CursorUtils.getStringFromCursor(cursor, "season_asin"))
                .setSeasonTitle(CursorUtils.getStringFromCursor(cursor, "season_title"))
                .setSeasonNumber(CursorUtils.getIntFromCursor(cursor, "season_number"))
                .setSeriesTitleId(seriesAsin)
                .setSeriesTitle(seriesTitle)
                .setSeasonSynopsis(
                    Optional.fromNullable(CursorUtils.getStringFromCursor(cursor, "season_synopsis")))
                .setSeasonImageUrl(
                    Optional.fromNullable(CursorUtils.getStringFromCursor(
                        cursor, "season_image_url")))
                .setSeasonImageUrl16x9(
                    Optional.fromNullable(CursorUtils.getStringFromCursor(
                        cursor, "season_image_url_16x9")))
                .setSeasonHeroImageUrl(
                    Optional.fromNullable(
                        CursorUtils.getStringFromCursor(cursor, "season_hero_image_url")))
                .build();
    }

    private ImmutableMap<String, UserDownloadMetadata> readTitleMetadata(
        final @Nonnull ImmutableMap<String, String> offerAsinLookups,
        final @Nonnull ImmutableMap<String, SeasonMetadata> seasonMetadatas)
    {
        // Title rows are keyed by their asin column, the primary title id that title_offer rows
        // map offers onto.
        final Cursor cursor =
            mDBOpenHelperSupplier.get().getReadableDatabase().query("title", null, null, null, null, null, null);

        final ImmutableMap.Builder<String, UserDownloadMetadata> results = ImmutableMap.builder();

        while (cursor.moveToNext())
        {
            final String asin = CursorUtils.getStringFromCursor(cursor, "asin");
            final UserDownloadMetadata title = newTitleMetadata(cursor, offerAsinLookups, seasonMetadatas);
            results.put(asin, title);
        }

        cursor.close();
        return results.build();
    }

    private UserDownloadMetadata newTitleMetadata(
        final @Nonnull Cursor cursor,
        final @Nonnull ImmutableMap<String, String> offerAsinLookups,
        final @Nonnull ImmutableMap<String, SeasonMetadata> seasonMetadatas)
    {
        // A NULL season_offer_asin marks a movie. Otherwise the value is resolved twice: from
        // offer id to season id through the offer lookup, then from season id to metadata.
        // Optional.of throws on null, so both lookups must succeed.
        final String seasonOfferAsin = CursorUtils.getStringFromCursor(cursor, "season_offer_asin");
        final ContentType contentType = ContentType.lookup(CursorUtils.getStringFromCursor(cursor, "contenttype"));
        final Optional<SeasonMetadata> seasonMetadata = (seasonOfferAsin == null)
                                                        ? Optional.<SeasonMetadata>absent()
                                                        : Optional.of(seasonMetadatas.get(
                                                            offerAsinLookups.get(seasonOfferAsin)));
        final String directorString = CursorUtils.getStringFromCursor(cursor, "directors");
        // Splits on the join character and trims whitespace around each part, reversing the join
        // in upsertTitleMetadataEntry.
        final List<String> directorList = Splitter.on(DIRECTOR_JOIN_CHAR).trimResults().splitToList(directorString);
        return UserDownloadMetadata.newBuilder()
                    .setSeasonMetadata(seasonMetadata)
                    .setImageUrl(
                        Optional.fromNullable(CursorUtils.getStringFromCursor(cursor, "image_url")))
                    .setImageUrl16x9(
                        Optional.fromNullable(CursorUtils.getStringFromCursor(cursor, "image_url_16x9")))
                    .setHeroImageUrl(Optional.fromNullable(CursorUtils.getStringFromCursor(cursor, "hero_image_url")))
                    .setAdultContent(CursorUtils.getIntFromCursor(cursor, "is_adult_content") != 0)
                    .setEpisodeNumber(CursorUtils.getIntFromCursor(cursor, "episode_number"))
                    .setTitle(CursorUtils.getStringFromCursor(cursor, "title"))
                    .setContentType(contentType)
                    .setRuntime(CursorUtils.getLongFromCursor(cursor, "runtime"))
                    .setCreditsStartTimeMillis(CursorUtils.getLongFromCursor(cursor, "credits_start_time"))
                    .setReleaseDateEpochMicros(CursorUtils.getLongFromCursor(cursor, "release_date"))
                    .setSynopsis(
                        Optional.fromNullable(CursorUtils.getStringFromCursor(cursor, "synopsis")))
                    .setAmazonRating(CursorUtils.getIntFromCursor(cursor, "amazon_rating"))
                    .setAmazonRatingsCount(CursorUtils.getIntFromCursor(cursor, "amazon_rating_count"))
                    .setMpaaRating(CursorUtils.getStringFromCursor(cursor, "mpaa_rating"))
                    .setAmazonMaturityRating(CursorUtils.getStringFromCursor(cursor, "amr_rating"))
                    .setDirectors(directorList)
                    .setHasCaptions(CursorUtils.getIntFromCursor(cursor, "has_captions") != 0)
                    .build();
    }

    private ImmutableSet<UserDownload> readDownloadsTable(
        final @Nonnull ImmutableMap<String, UserDownloadMetadata> titleMetadatas,
        final @Nonnull ImmutableMap<String, String> offerAsinLookups,
        final @Nonnull ImmutableMap<String, ParsedDataWithError<DrmRecord>> drmRecords,
        final @Nonnull ImmutableList<DownloadDisplayMessage> displayMessages)
    {
        // Builds one UserDownload per row and drops rows for which newDownload returns absent,
        // which happens only for DELETED rows.
        final Cursor cursor = mDBOpenHelperSupplier.get().getReadableDatabase().query("download", null, null, null, null, null, null);
        final ImmutableSet.Builder<UserDownload> results = ImmutableSet.builder();

        while (cursor.moveToNext())
        {
            final Optional<UserDownload> download = newDownload(cursor,
                                                                titleMetadatas,
                                                                offerAsinLookups,
                                                                drmRecords,
                                                                displayMessages);
            if (download.isPresent())
            {
                results.add(download.get());
            }
        }

        cursor.close();

        return results.build();
    }

    private Optional<UserDownload> newDownload(
        final @Nonnull Cursor cursor,
        final @Nonnull ImmutableMap<String, UserDownloadMetadata> titleMetadatas,
        final @Nonnull ImmutableMap<String, String> offerAsinLookups,
        final @Nonnull ImmutableMap<String, ParsedDataWithError<DrmRecord>> drmRecords,
        final @Nonnull ImmutableList<DownloadDisplayMessage> displayMessages)
    {
        // Builds one download from the current cursor row using the maps readAllInternal loaded.
        // The row's offer_asin and user_id identify the download.
        final String asin = CursorUtils.getStringFromCursor(cursor, "offer_asin");
        final String userId = CursorUtils.getStringFromCursor(cursor, "user_id");
        final UserDownloadType type = UserDownloadType.fromPersistenceName(
            CursorUtils.getStringFromCursor(cursor, "download_type"));
        // Two-step join from offer id to title id, then from title id to metadata. A miss at
        // either step leaves the metadata null.
        final UserDownloadMetadata titleMetadata = titleMetadatas.get(offerAsinLookups.get(asin));
        final UserDownloadLocation storagePathType = UserDownloadLocation.fromPersistenceName(
            CursorUtils.getStringFromCursor(cursor, "storage_path_type"));
        final String path = CursorUtils.getStringFromCursor(cursor, "storage_path");
        final File storagePath = new File(path);
        final String relativePath = CursorUtils.getStringFromCursor(cursor, "relative_storage_path");
        // File(String, String) with a null parent builds the File from the child alone, so the
        // stored relative path stays a relative File.
        final Optional<File> relativeStoragePath = relativePath != null ?
                           Optional.of(new File((String) null, relativePath)) : Optional.<File> absent();

        // Every display message was loaded once. This keeps only those whose title id and user id
        // match this download's offer ASIN and owner.
        final ImmutableList<DownloadDisplayMessage> filteredDisplayMessages = ImmutableList.copyOf(
                Iterables.filter(displayMessages, new DownloadDisplayMessageFilter(asin, userId)));

        final Optional<String> drmAssetId = Optional.fromNullable(
            CursorUtils.getStringFromCursor(cursor, "drm_asset_id"));
        final Optional<DrmRecord> drmRecord;
        final List<String> drmLoopErrors;
        // A stored asset id with no drm row fails weakly and continues with no record and no
        // errors. Otherwise the parsed record, possibly null, and its parse errors are taken from
        // the map.
        if (drmAssetId.isPresent())
        {
            final ParsedDataWithError<DrmRecord> drmResult = drmRecords.get(drmAssetId.get());
            // This should never happen, it means there's a drm_asset_id key in the download
            // table with no associated row in the DRM table.
            Preconditions2.checkStateWeakly(drmResult != null,
                "DWNLD DB out of sync: expected DRM Info from valid DRM Asset ID. ASIN: %s", asin);
            drmRecord = (drmResult == null) ? Optional.<DrmRecord>absent()
                                            : Optional.fromNullable(drmResult.data);
            drmLoopErrors = (drmResult == null) ? ImmutableList.<String>of() : drmResult.errors;
        }
        else
        {
            drmRecord = Optional.absent();
            drmLoopErrors = ImmutableList.of();
        }

        final String stateText = CursorUtils.getStringFromCursor(cursor, "download_state");
        final UserDownloadState state = UserDownloadState.fromPersistenceName(stateText);
        // DELETED rows are normally removed by deleteDeletedRows at start-up. Any found here fail
        // weakly and are skipped.
        if (UserDownloadState.DELETED == state)
        {
            // This should never happen, it means the database was wiped but not fully cleaned up.
            Preconditions2.failWeakly(String.format("DWNLD DB out of sync: deleted title found when trying to "
                  + "read database from persistence. ASIN: %s", asin));
            return Optional.absent();
        }
        // Stored states are already ones that map to themselves; any transient state found here is
        // collapsed the same way as on write.
        final UserDownloadState persistedStateFromCache = STATE_TO_PERSIST.get(state);

        final String qualityToString = CursorUtils.getStringFromCursor(cursor, "media_quality");
        // Unknown or NULL quality text falls back to LOW, since ImmutableMap.containsKey(null)
        // returns false.
        final MediaQuality quality = QUALITY_DESERIALIZER.containsKey(qualityToString)
                                   ? QUALITY_DESERIALIZER.get(qualityToString)
                                   : MediaQuality.LOW;

        final AudioFormat audioFormat = AudioFormat.fromString(
            CursorUtils.getStringFromCursor(cursor, "audio_format"));

        // Use JSON utils for this string parsing instead of ad-hoc values.
        final ImmutableList<String> audioTracks = DBUtils.convertJSONToList(
            CursorUtils.getStringFromCursor(cursor, "audio_track_ids"));

        final String errorString = CursorUtils.getStringFromCursor(cursor, "download_error_code");
        // NULL means there is no error; any stored name goes through fromErrorName.
        final Optional<MediaErrorCode> mediaErrorCode = (errorString != null)
                                                      ? Optional.of(mDownloadErrorUtils.fromErrorName(errorString))
                                                      : Optional.<MediaErrorCode>absent();
        final Optional<String> url = Optional.fromNullable(
            CursorUtils.getStringFromCursor(cursor, "manifest_url"));

        final Optional<String> sessionId = Optional.fromNullable(
            CursorUtils.getStringFromCursor(cursor, "qos_session_id"));

        // Nullable numeric columns are checked with isNull first, because getLong gives a number,
        // never null, for a NULL column. The retry, timestamp and owning app id columns below do
        // the same.
        final Optional<Long> actualRuntimeinMS = cursor.isNull(
            cursor.getColumnIndex("actual_runtime_ms"))
          ? Optional.<Long> absent()
          : Optional.of(cursor.getLong(cursor.getColumnIndex("actual_runtime_ms")));

        final Optional<Long> lastRetryTimeMillis =
            cursor.isNull(cursor.getColumnIndex("last_retry_time_ms"))
              ? Optional.<Long> absent()
              : Optional.of(cursor.getLong(cursor.getColumnIndex("last_retry_time_ms")));

        final Optional<Integer> currentConsecutiveRetryAttempt =
                                cursor.isNull(cursor.getColumnIndex("current_consecutive_retry_attempt"))
                                ? Optional.<Integer>absent()
                                : Optional.of(cursor.getInt(cursor.getColumnIndex("current_consecutive_retry_attempt")));

        final float percentageFromCache = cursor.getFloat(cursor.getColumnIndex("percent_downloaded"));
        final long fileSizeBytes = CursorUtils.getLongFromCursor(cursor, "file_size_kb");
        final long timeQueued = CursorUtils.getLongFromCursor(cursor, "queue_time");
        final int queuePriority = CursorUtils.getIntFromCursor(cursor, "queue_priority");

        final ProgressMilestone progressMilestone = ProgressMilestone.fromNumericValue(
            CursorUtils.getIntFromCursor(cursor, "is_ready_to_watch"));
        final ProgressMilestone furthestMilestone = ProgressMilestone.fromNumericValue(
            CursorUtils.getIntFromCursor(cursor, "furthest_milestone"));

        final ProgressMilestone progressMilestoneResult;
        // The furthest milestone must not trail the current one. If it does, fail weakly and use
        // the current milestone as the furthest. Example: current 3 with furthest 2 gives 3;
        // current 2 with furthest 3 keeps 3.
        if (furthestMilestone.getNumericValue() < progressMilestone.getNumericValue())
        {
            // This should never happen, it means the current milestone percent is further than the furthest
            // percent reached.
            Preconditions2.failWeakly("DWNLD DB Invalid milestone values: progress = %s, furthest = %s",
                                      progressMilestone, furthestMilestone);
            progressMilestoneResult = progressMilestone;
        }
        else
        {
            progressMilestoneResult = furthestMilestone;
        }
        final boolean hasNotifiedCompletion =
            CursorUtils.getIntFromCursor(cursor, "has_notified_completion") != 0;

        final String owningAppPackageName =
            CursorUtils.getStringFromCursor(cursor, "owning_app_package_name");

        final Optional<String> owningAppSpecificId = cursor.isNull(cursor.getColumnIndex("owning_app_specific_id"))
          ? Optional.<String> absent()
          : Optional.of(cursor.getString(cursor.getColumnIndex("owning_app_specific_id")));

        final String visibilityAsString =
            CursorUtils.getStringFromCursor(cursor, "visibility");
        final DownloadVisibility visibility = DownloadVisibility.fromVisibilityString(visibilityAsString);

        final long executionActiveDurationMs =
                CursorUtils.getLongFromCursor(cursor, "execution_active_duration_ms");
        final long executionInactiveDurationMs =
                CursorUtils.getLongFromCursor(cursor, "execution_inactive_duration_ms");
        final long executionDisabledDurationMs =
                CursorUtils.getLongFromCursor(cursor, "execution_disabled_duration_ms");
        final long queuedDurationMs =
                CursorUtils.getLongFromCursor(cursor, "queued_duration_ms");

        final Optional<Long> executionTimestampMs =
            cursor.isNull(cursor.getColumnIndex("execution_timestamp_ms"))
              ? Optional.<Long> absent()
              : Optional.of(cursor.getLong(cursor.getColumnIndex("execution_timestamp_ms")));

        final Optional<Long> queuedTimestampMs =
            cursor.isNull(cursor.getColumnIndex("queued_timestamp_ms"))
                    ? Optional.<Long> absent()
                    : Optional.of(cursor.getLong(cursor.getColumnIndex("queued_timestamp_ms")));

        final List<AudioTrackMetadata> audioTrackMetadataList = getAudioTrackMetadataList(cursor);

        final String downloadStoreTypeString = CursorUtils.getStringFromCursor(cursor, "download_store_type");

        final int numUnexpectedErrorsSinceBaseline =
                CursorUtils.getIntFromCursor(cursor, "num_unexpected_errors_since_last_baseline");
        final int numByDesignErrorsSinceBaseline =
                CursorUtils.getIntFromCursor(cursor, "num_by_design_errors_since_last_baseline");
        final int numUnexpectedErrorsSinceMilestone =
                CursorUtils.getIntFromCursor(cursor, "num_unexpected_errors_since_completion");
        final int numByDesignErrorsSinceMilestone =
                CursorUtils.getIntFromCursor(cursor, "num_by_design_errors_since_completion");
        final int numTimesAvailableDuringDownload =
                CursorUtils.getIntFromCursor(cursor, "num_times_available_without_errors");
        final int timesUnavailableWithUnexpectedErrors =
                CursorUtils.getIntFromCursor(cursor, "num_times_unavailable_with_unexpected_errors");
        final int timesUnavailableWithUnexpectedAndByDesignErrors =
                CursorUtils.getIntFromCursor(cursor, "num_times_unavailable_with_unexpected_and_by_design_errors");
        final int timesUnavailableWithByDesignErrors =
                CursorUtils.getIntFromCursor(cursor, "num_times_unavailable_with_by_design_errors");

        final DownloadStoreType downloadStoreType = DownloadStoreType.fromString(downloadStoreTypeString);

        // Collects every offer id that maps to the same title as this download's offer, including
        // the offer itself. The set is empty when the offer has no mapping.
        final ImmutableSet<String> titleIdAliasSet = getTitleIdAliasSet(asin, offerAsinLookups);

        final boolean isAutoDownload = CursorUtils.getIntFromCursor(cursor, "is_auto_download") != 0;
        final boolean isFullyWatched = CursorUtils.getIntFromCursor(cursor, "is_fully_watched") != 0;
        final Optional<String> profileId = Optional.fromNullable(CursorUtils.getStringFromCursor(cursor, "profile_id"));

        // setProgressFromPersistence receives the stored current milestone, the corrected furthest
        // milestone and the stored percentage.
        final UserDownload download =
            UserDownload
            .newBuilder(asin, userId)
            .setDownloadType(type)
            .setDownloadMetadata(titleMetadata)
            .setStoragePath(storagePathType, storagePath, relativeStoragePath)
            .setDrmAssetId(drmAssetId)
            .setDrmRecord(drmRecord)
            .setState(persistedStateFromCache)
            .setDownloadQuality(quality)
            .setAudioFormat(audioFormat)
            .setAudioTrackIds(audioTracks)
            .setPersistedErrorCode(mediaErrorCode)
            .setUrl(url)
            .setSessionId(sessionId)
            .setActualRuntimeinMS(actualRuntimeinMS)
            .setLastRetryTimeMillis(lastRetryTimeMillis)
            .setCurrentConsecutiveRetryAttempt(currentConsecutiveRetryAttempt)
            .setProgressFromPersistence(progressMilestone, progressMilestoneResult, percentageFromCache)
            .setFileSizeBytes(fileSizeBytes)
            .setQueueTimeMs(timeQueued)
            .setQueuePosition(queuePriority)
            .setHasNotifiedCompletion(hasNotifiedCompletion)
            .setOwningAppSpecificId(owningAppSpecificId)
            .setVisibility(visibility)
            .setTimeToDownloadMetricsFromPersistence(executionActiveDurationMs,
                    executionInactiveDurationMs, executionDisabledDurationMs,
                    queuedDurationMs, executionTimestampMs, queuedTimestampMs)
            .setErrorKPIMetricsFromPersistence(numUnexpectedErrorsSinceBaseline,
                    numByDesignErrorsSinceBaseline, numUnexpectedErrorsSinceMilestone,
                    numByDesignErrorsSinceMilestone, numTimesAvailableDuringDownload,
                    timesUnavailableWithUnexpectedErrors,
                    timesUnavailableWithUnexpectedAndByDesignErrors, timesUnavailableWithByDesignErrors)
            .setAudioTrackMetadataList(ImmutableList.copyOf(audioTrackMetadataList))
            .setDownloadStoreType(downloadStoreType)
            .setTitleAliasSet(titleIdAliasSet)
            .setOwningAppPackageName(owningAppPackageName)
            .setDownloadDisplayMessages(filteredDisplayMessages)
            .setIsAutoDownload(isAutoDownload)
            .setIsFullyWatched(isFullyWatched)
            .setProfileId(profileId)
            .build();

        // Drm parse errors are reported only now, because reportFailure needs the built download
        // to describe.
        for (final String loopError: drmLoopErrors)
        {
            reportFailure(download, "drmReadError", loopError, false);
        }

        return Optional.of(download);
    }

    static ImmutableSet<String> getTitleIdAliasSet(
            final @Nonnull String titleId,
            final @Nonnull ImmutableMap<String,String> identifierMapping)
    {
        Preconditions.checkNotNull(titleId, "titleId");
        Preconditions.checkNotNull(identifierMapping, "identifierMapping");

        // Resolves the offer to its primary title id, then collects every key that maps to that
        // same id with a full scan of the map. Example: with O1 to T1, O2 to T1 and O3 to T2, O1
        // gives {O1, O2}; O9, absent from the map, gives an empty set.
        final String primaryId = identifierMapping.get(titleId);
        if (primaryId == null)
        {
            // No mapping for this title, return an empty set.
            return ImmutableSet.of();
        }

        final ImmutableSet.Builder<String> idSetBuilder = ImmutableSet.builder();

        for (final Map.Entry<String, String> mapEntry : identifierMapping.entrySet())
        {
        	if (primaryId.equals(mapEntry.getValue()))
        	{
        		idSetBuilder.add(mapEntry.getKey());
        	}
        }

        return idSetBuilder.build();
    }

    private long upsert(
        final @Nonnull SQLiteDatabase db,
        final @Nonnull String table,
        final @Nonnull ContentValues values)
    {
        Preconditions.checkNotNull(db, "db");
        Preconditions.checkNotNull(table, "tableName");
        Preconditions.checkNotNull(values, "values");
        // CONFLICT_REPLACE deletes any row that clashes on a unique key and inserts the new one,
        // so columns missing from values are not carried over. The call returns the new row id, or
        // -1 on failure.
        return db.insertWithOnConflict(table,
                                       null, /*nullColumnHack*/
                                       values,
                                       SQLiteDatabase.CONFLICT_REPLACE);
    }

    private void reportFailure(
        final @Nonnull ImmutableSet<UserDownload> downloads,
        final @Nonnull String method,
        final @Nonnull RuntimeException ex)
    {
        Preconditions.checkNotNull(downloads, "download");
        Preconditions.checkNotNull(method, "methodName");
        Preconditions.checkNotNull(ex, "exception");

        // The label becomes the method name, a dash and the exception's simple class name, for
        // example upsertTitleOffers-SQLiteConstraintException. The exception message is passed
        // with sanitize set to true.
        reportFailure(
            downloads,
            method + "-" + ex.getClass().getSimpleName(),
            ex.getMessage(),
            /*sanitize*/
            true);
    }

    private void reportFailure(
        final @Nonnull ImmutableSet<UserDownload> downloads,
        final @Nonnull String method,
        final @Nonnull String note,
        final boolean sanitize)
    {
        Preconditions.checkNotNull(downloads, "download");
        Preconditions.checkNotNull(method, "errorMessage");
        Preconditions.checkNotNull(note, "note");

        // Sends one report per download in the set.
        for (final UserDownload download : downloads)
        {
            reportFailure(download, method, note, sanitize);
        }
    }

    private void reportFailure(
        final @Nonnull UserDownload download,
        final @Nonnull String method,
        final @Nonnull String note,
        final boolean sanitize)
    {
        // The log line holds the prefixed method, the note (sanitized when the flag is set) and
        // the download's toString, each on its own line. The event reporter receives the prefixed
        // method and the note joined by a dash.
        final String methodName = FAILURE_PREFIX + method;
        final String errorMessage = methodName +
                                    "\n" +
                                    ((sanitize) ? DLog.sanitize(note, SENSITIVE_DATA_SANITIZATION_LENGTH) : note) +
                                    "\n" +
                                    download.toString();
        reportFailureToQOS(download, methodName + "-" + note);
        DLog.errorf("DWNLD DB %s", errorMessage);
    }

    private void reportFailureToQOS(final @Nonnull UserDownload download, final @Nullable String note)
    {
        // Relies on mUserDownloadEventReporter, which is assigned in initializeInternal.
        mUserDownloadEventReporter.reportDownloadPersistenceFailure(download, note);
    }

    private static String contentValuesToString(final @Nonnull ContentValues cv)
    {
        Preconditions.checkNotNull(cv);
        final Set<String> keys = cv.keySet();
        final StringBuilder sb = new StringBuilder();

        // Appends each entry as key=value followed by a comma and space, trailing separator
        // included, with every value passed through DLog.sanitize. Entry order follows the
        // ContentValues key set.
        for (final String key : keys)
        {
            sb.append(key + "=" + DLog.sanitize(cv.get(key), SENSITIVE_DATA_SANITIZATION_LENGTH) + ", ");
        }
        return sb.toString();
    }

    @VisibleForTesting
    void putAudioTrackMetadataList(final @Nonnull ContentValues contentValues,
                                   final @Nonnull List<AudioTrackMetadata> audioTrackMetadataList)
    {
        Preconditions.checkNotNull(contentValues, "contentValues");
        Preconditions.checkNotNull(audioTrackMetadataList, "audioTrackMetadataList");

        // An empty list writes no key, and a serialization failure is logged and also leaves the
        // key out. In both cases the row that upsert replaces keeps no earlier JSON.
        if (audioTrackMetadataList.size() > 0)
        {
            try
            {
                // Needs mObjectMapper, which initializeAudioTrackMetadataCollection creates.
                contentValues.put("audio_track_metadata_json", mObjectMapper.writeValueAsString(audioTrackMetadataList));
            }
            catch (final IOException ioException)
            {
                DLog.warnf("DWNLD DB %s", ioException.getMessage());
            }
        }
    }

    @Nonnull
    @VisibleForTesting
    List<AudioTrackMetadata> getAudioTrackMetadataList(final @Nonnull Cursor cursor)
    {
        Preconditions.checkNotNull(cursor, "cursor");

        List<AudioTrackMetadata> audioTrackMetadataList = Lists.newArrayList();

        String audioTrackMetadataJson = null;

        // getColumnIndex returns -1 when the column is missing. That case is logged and treated as
        // no data, so reads still work on a table without this column.
        final int columnIndex = cursor.getColumnIndex("audio_track_metadata_json");

        if (columnIndex != -1)
        {
            audioTrackMetadataJson = cursor.getString(columnIndex);
        }
        else
        {
            DLog.warnf("DWNLD DB table don't have column named audio_track_metadata_json");
        }

        // NULL, empty or unparsable JSON all give the empty list made above; only a successful
        // parse replaces it.
        if (!Strings.isNullOrEmpty(audioTrackMetadataJson))
        {
            try
            {
                audioTrackMetadataList = mObjectMapper.readValue(audioTrackMetadataJson, mAudioTrackMetadataCollectionType);
            }
            catch (final IOException ioException)
            {
                DLog.warnf("DWNLD DB %s", ioException.getMessage());
            }
        }

        return audioTrackMetadataList;
    }

    @Nonnull
    ImmutableList<DownloadDisplayMessage> readDownloadDisplayMessagesTable()
    {
        // Loads every message row once for all downloads, and newDownload filters the whole list
        // for each download.
        final Cursor cursor = mDBOpenHelperSupplier.get().getReadableDatabase().query("download_display_messages", null, null, null, null, null, null);

        final ImmutableList.Builder<DownloadDisplayMessage> displayMessages = ImmutableList.builder();

        while (cursor.moveToNext())
        {
            final DownloadDisplayMessage displayMessageInfo = newDownloadDisplayMessage(cursor);
            displayMessages.add(displayMessageInfo);
        }

        cursor.close();
        return displayMessages.build();
    }

    @Nonnull
    private DownloadDisplayMessage newDownloadDisplayMessage(final @Nonnull Cursor cursor)
    {
        // The location comes back as its stored name string and the actions as an int, matching
        // what upsertDisplayMessageRecords wrote.
        final String titleId = CursorUtils.getStringFromCursor(cursor, "title_id");
        final String userId = CursorUtils.getStringFromCursor(cursor, "user_id");
        final Optional<String> messageTitle = Optional.fromNullable(CursorUtils.getStringFromCursor(cursor, "message_title"));
        final String messageBody = CursorUtils.getStringFromCursor(cursor, "message_body");
        final String locationString = CursorUtils.getStringFromCursor(cursor, "location");
        final int actionsForPersistence = CursorUtils.getIntFromCursor(cursor, "actions");
        final Optional<String> reason = Optional.fromNullable(CursorUtils.getStringFromCursor(cursor, "error_code_type"));

        return new DownloadDisplayMessage(
                titleId, userId, messageTitle, messageBody, locationString, actionsForPersistence, reason);
    }

    /**
     * A simple class that stores data and potentially a list of
     * errors found while parsing it.
     */
    private static class ParsedDataWithError<T>
    {
        /**
         * Null when parsing produced nothing usable. Callers then fall back to a placeholder or
         * return no record.
         */
        public final T data;
        /**
         * Readable descriptions of parse problems. newDownload later reports each one against the
         * downloads that use the record.
         */
        public final ImmutableList<String> errors;

        /**
         * Creates a {@link ParsedDataWithError}
         *
         * @param data
         *            The data value for this. May be null.
         * @param errors
         *            The errors associated with this. Null entries are dropped.
         */
        private ParsedDataWithError(final @Nullable T data,
                                    final @Nullable String... errors)
        {
            // The varargs form lets callers pass zero or one message; passing none gives an empty
            // list.
            this(data, Lists.newArrayList(errors));
        }

        /**
         * Creates a {@link ParsedDataWithError}
         *
         * @param data
         *            The data value for this. May be null.
         * @param errors
         *            The errors associated with this. Null entries are dropped.
         */
        private ParsedDataWithError(final @Nullable T data,
                                    final @Nonnull List<String> errors)
        {
            super();
            this.data = data;
            // Null entries are filtered out and the rest copied into an immutable list, so later
            // changes to the caller's list do not show here.
            this.errors = ImmutableList.copyOf(
                    Collections2.filter(errors, Predicates.notNull()));
        }
    }

    /**
     * Predicate that newDownload uses to keep only the display messages belonging to one download.
     */
    private static class DownloadDisplayMessageFilter implements Predicate<DownloadDisplayMessage> {
        private final String mTitleId;
        private final String mUserId;

        DownloadDisplayMessageFilter(final @Nonnull String titleId, final @Nonnull String userId) {
            mTitleId = Preconditions.checkNotNull(titleId, "titleId");
            mUserId = Preconditions.checkNotNull(userId, "userId");
        }

        @Override
        public boolean apply(DownloadDisplayMessage displayMessage) {
            // Both ids must match exactly. newDownload passes the download's offer ASIN as the
            // title id.
            return mTitleId.equals(displayMessage.getTitleId()) && mUserId.equals(displayMessage.getUserId());
        }
    }
}
