/*
 * Stores content cache records as rows of the SQLite table cached_content_table, where each row is
 * identified by title id, trailer flag, start position, audio format and audio track ids. Writes
 * go through putRecordInner, which updates the row matching that key and inserts a new row only
 * when none matched. Reads go through getRecordSet, which turns each cursor row back into a
 * WritableCacheRecord bound to the current household user. One static read-write lock guards every
 * database access: readers take the read lock and writers the write lock. Nested URL lists, audio
 * track metadata, rendition and failover data are stored as JSON text through a shared Jackson
 * ObjectMapper, and serialization failures are logged instead of thrown.
 */
package com.amazon.avod.media.contentcache.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.urlvending.AudioTrackMetadata;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.content.urlvending.FailoverManager;
import com.amazon.avod.content.urlvending.ReturnedTitleRendition;
import com.amazon.avod.db.DBOpenHelperSupplier;
import com.amazon.avod.db.DBUtils;
import com.amazon.avod.download.Downloadable;
import com.amazon.avod.identity.AndroidIdentity;
import com.amazon.avod.identity.User;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.MediaQuality;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.contentcache.internal.CachedContentPersistence;
import com.amazon.avod.media.contentcache.internal.WritableCacheRecord;
import com.amazon.avod.media.framework.MediaSystemSharedDependencies;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.util.DLog;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Implementation of the persistence interface, using the Android database as the backend.
 */
public class DBCachedContentPersistence implements CachedContentPersistence {
    /**
     * Highest priority first, then 'false' before 'true' for is_deferrable (stored as text, so
     * ascending order puts non-deferrable rows first), then largest _id; getRecordByState takes
     * the first row of this order when asked for PriorityOrder.MAX.
     */
    private static final String ORDER_BY_DESC = String.format("%s DESC, %s ASC, %s DESC",
            "priority", "is_deferrable", "_id");
    /**
     * Each key is the reverse of ORDER_BY_DESC, so the first row is the lowest priority,
     * deferrable ('true' sorts first in descending order), smallest _id.
     */
    private static final String ORDER_BY_ASC = String.format("%s ASC, %s DESC, %s ASC",
            "priority", "is_deferrable", "_id");

    /**
     * Static, so every instance and every static JSON helper below shares one mapper.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * Full generic types let Jackson build List<ContentUrl> and List<AudioTrackMetadata> when
     * reading urls_json and audio_track_metadata_json; a bare List.class would lose the element
     * type.
     */
    private static final CollectionType CONTENT_URL_COLLECTION_TYPE = OBJECT_MAPPER.getTypeFactory().constructCollectionType(List.class, ContentUrl.class);
    private static final CollectionType AUDIO_TRACK_METADATA_COLLECTION_TYPE = OBJECT_MAPPER.getTypeFactory().constructCollectionType(List.class, AudioTrackMetadata.class);

    /**
     * Static, so the lock serializes access across all instances of this class, not only within
     * one.
     */
    private static final ReadWriteLock DB_LOCK = new ReentrantReadWriteLock();

    /**
     * WHERE clause for the record key used by update, delete and lookup. IFNULL makes a NULL
     * is_trailer compare as 'false' and a NULL audio_track_ids compare as '[]'. start_position is
     * written into the SQL text instead of bound, so the clause has only four placeholders; for a
     * spec starting at 90 seconds the text contains "start_position = 90".
     */
    private static String getRecordSelection(final VideoSpecification spec) {
        return String.format(
                "%s = ? and IFNULL(%s, 'false') = ? and %s = %s and %s = ? and IFNULL(%s, '[]') = ?",
                "title_id",
                "is_trailer",
                "start_position", spec.getStartTime().getTotalSeconds(),
                "audio_format",
                "audio_track_ids"
                );
    }

    // Bound values for the placeholders of getRecordSelection, in the same order.
    private static String[] getRecordSelectionArgs(final VideoSpecification spec) {
        // Boolean.toString gives the same 'true'/'false' text that buildContentValuesFromRecord
        // stores for is_trailer, and the track ids pass through the same DBUtils.convertListToJSON
        // used when writing, so stored and compared text agree.
        return new String[] {
                String.valueOf(spec.getTitleId()),
                Boolean.toString(spec.isTrailer()),
                String.valueOf(spec.getAudioFormat()),
                String.valueOf(DBUtils.convertListToJSON(spec.getAudioTrackIds()))
        };
    }

    /**
     * Each access calls get() and then opens a readable or writable database from the returned
     * helper.
     */
    private final DBOpenHelperSupplier mDBOpenHelperSupplier;
    /**
     * Used only by getRecordSet to find the current household user that read records are attached
     * to.
     */
    private final AndroidIdentity mIdentity;

    /**
     * Creates a new instance of DBCachedContentPersistence.
     *
     * @param context The application context.
     */
    public DBCachedContentPersistence(@Nonnull final Context context) {
        // The supplier receives the schema object and the upgrade manager that it opens and
        // migrates the database with.
        mDBOpenHelperSupplier = new DBOpenHelperSupplier(context, new CachedContentDatabaseUpgradeManager(), new CachedContentDatabase());
        // Identity is fetched once from the shared dependencies and kept for the life of this
        // instance.
        mIdentity = MediaSystemSharedDependencies.getInstance().getIdentity();
    }

    @Override
    public int getTotalRecords() {
        // Counts every row with no user check, unlike getAllRecords, which returns an empty list
        // when no current user is present.
        return getNumRecords(null, null);
    }

    @Override
    public long getTotalCacheFilesizeKb() {
        // Stays 0 when opening the database or running the query throws SQLiteException.
        long filesizeSum = 0;

        DB_LOCK.readLock().lock();
        try {
            SQLiteDatabase db = mDBOpenHelperSupplier.get().getReadableDatabase();

            filesizeSum = DatabaseUtils.longForQuery(db,
                    String.format("SELECT sum(%s) from %s",
                            "filesize_kb",
                            "cached_content_table"),
                    null);
        } catch (final SQLiteException sqle) {
            DLog.exceptionf(sqle, "Could not open a readable database.");
        } finally {
            DB_LOCK.readLock().unlock();
        }

        return filesizeSum;
    }

    @Override
    public WritableCacheRecord getRecordForSpec(final VideoSpecification spec) {
        // Uses the same key clause that putRecordInner updates by, so at most one row is expected.
        final List<WritableCacheRecord> records = getRecordSet(getRecordSelection(spec), getRecordSelectionArgs(spec), null);

        // Two or more matches mean the key uniqueness that the update-then-insert logic relies on
        // was broken; this throws IllegalStateException.
        Preconditions.checkState(records.size() <= 1, "Shouldn't be able to violate primary key constraint on VideoSpecification!");

        // Null when no row matches, when there is no current user, or when the read failed.
        return !records.isEmpty() ? records.get(0) : null;
    }

    @Override
    public boolean putRecordBatch(final List<WritableCacheRecord> recordBatch) {
        boolean batchSuccess = false;
        DB_LOCK.writeLock().lock();
        try {
            final SQLiteDatabase db = mDBOpenHelperSupplier.get().getWritableDatabase();

            // The whole batch runs in one transaction: if any record fails,
            // setTransactionSuccessful is skipped and endTransaction rolls back the rows already
            // written, so the batch is stored whole or not at all.
            db.beginTransaction();
            try {
                // With an empty batch the loop never runs, an empty transaction is committed and
                // the method returns true.
                batchSuccess = true;
                for (final WritableCacheRecord record : recordBatch) {
                    final boolean success = putRecordInner(record, db);
                    if (!success) {
                        batchSuccess = false;
                        // Stops at the first failing record; the remaining records are not
                        // attempted.
                        break;
                    }
                }

                if (batchSuccess) {
                    db.setTransactionSuccessful();
                }
            } finally {
                // In a finally block so the transaction is closed even if putRecordInner throws an
                // unchecked exception.
                db.endTransaction();
            }
        } catch (final SQLiteException sqle) {
            // Covers failures to open the database and SQLiteExceptions from starting or ending
            // the transaction.
            batchSuccess = false;

            DLog.exceptionf(sqle, "Could not open a writable database.");
        } finally {
            DB_LOCK.writeLock().unlock();
        }

        return batchSuccess;
    }

    @Override
    public boolean putRecord(final WritableCacheRecord record) {
        // Single write without an explicit transaction; the update or insert commits on its own.
        DB_LOCK.writeLock().lock();
        try {
            return putRecordInner(record, mDBOpenHelperSupplier.get().getWritableDatabase());
        } catch (final SQLiteException sqle) {
            DLog.exceptionf(sqle, "Could not open a writable database.");
            return false;
        } finally {
            DB_LOCK.writeLock().unlock();
        }
    }

    /**
     * Upsert by record key: the caller must hold the write lock, and both putRecord and
     * putRecordBatch do. An insert failure is returned as false, not thrown, so putRecordBatch can
     * stop and roll back.
     */
    private boolean putRecordInner(final WritableCacheRecord record, final SQLiteDatabase db) {
        final VideoSpecification spec = record.getSpecification();
        final ContentValues recordValues = buildContentValuesFromRecord(record);

        // Columns missing from recordValues keep their stored values on update, for example
        // download_time_seconds when the record has no download time, or urls_json when the record
        // has no URLs.
        final int updatedCount = db.update("cached_content_table", recordValues, getRecordSelection(spec), getRecordSelectionArgs(spec));

        // If the record was updated, short circuit since this was an update.
        if (updatedCount > 0) {
            return true;
        }

        try {
            // A non-negative row id means the insert took place.
            return db.insertOrThrow("cached_content_table", null, recordValues) >= 0;
        } catch (final SQLiteException sqle) {
            DLog.exceptionf(sqle, "Could not put record to database.");
            return false;
        }
    }

    @Override
    public boolean deleteRecord(final WritableCacheRecord record) {
        // Deletes every row matching the key and reports true when at least one was removed.
        final VideoSpecification spec = record.getSpecification();

        boolean recordRemoved = false;
        DB_LOCK.writeLock().lock();

        try {
            final SQLiteDatabase db = mDBOpenHelperSupplier.get().getWritableDatabase();
            recordRemoved = db.delete("cached_content_table", getRecordSelection(spec), getRecordSelectionArgs(spec)) > 0;
        } catch (final SQLiteException sqle) {
                DLog.exceptionf(sqle, "Could not open a writable database.");
        } finally {
            DB_LOCK.writeLock().unlock();
        }

        return recordRemoved;
    }

    @Nonnull
    @Override
    public List<WritableCacheRecord> getAllRecords() {
        // Returns every row, but only when a current user exists.
        return getRecordSet(null, null, null);
    }

    @Nonnull
    @Override
    public List<WritableCacheRecord> getAllRecordsOfTypeDownloadedBefore(
            @Nonnull final Date date,
            @Nonnull final ContentSessionType contentSessionType) {
        // The Calendar only turns the date into epoch milliseconds; the value equals that of
        // date.getTime().
        final Calendar expirationDateInMilliseconds = Calendar.getInstance();
        expirationDateInMilliseconds.setTime(date);

        final String selection;
        // LIVE_CACHE keeps rows whose content_type is LiveStreaming or External, and CONTENT_CACHE
        // keeps the rest. Rows with a NULL download_time_seconds never match either selection,
        // because comparing NULL in SQL yields NULL, and a NULL content_type also fails NOT IN.
        switch (contentSessionType) {
            case LIVE_CACHE:
                selection = String.format("%s < ? AND %s IN (?, ?)",
                        "download_time_seconds",
                        "content_type");
                break;
            case CONTENT_CACHE:
                selection = String.format("%s < ? AND %s NOT IN (?, ?)",
                        "download_time_seconds",
                        "content_type");
                break;
            default:
                // Any other session type is rejected with IllegalStateException.
                throw new IllegalStateException(String.format("Unexpected content session type: %s", contentSessionType));
        }

        // Both selections bind the same three values: a cutoff truncated to whole seconds, then
        // the two content type names. For example, 5,500 ms becomes "5", so rows stored with 4
        // seconds or less qualify.
        final String[] selectionArgs =
                {
                        Long.toString(TimeUnit.MILLISECONDS.toSeconds(expirationDateInMilliseconds.getTimeInMillis())),
                        ContentType.LiveStreaming.name(),
                        ContentType.External.name()
                };

        return getRecordSet(selection, selectionArgs, null);
    }

    @Nonnull
    @Override
    public List<WritableCacheRecord> getRecordsIgnoringStartTime(final VideoSpecification spec) {
        // Same key as getRecordSelection minus start_position, so every start-position variant of
        // one title, trailer flag, audio format and track list is returned.
        final String selection = String.format("%s = ? and IFNULL(%s, 'false') = ?  and %s = ? and IFNULL(%s, '[]') = ?",
                "title_id",
                "is_trailer",
                "audio_format",
                "audio_track_ids"
                );
        // The audio format is bound by name(), which is the text buildContentValuesFromRecord
        // stores.
        final String[] selectionArgs =
            {
                spec.getTitleId(),
                Boolean.toString(spec.isTrailer()),
                spec.getAudioFormat().name(),
                DBUtils.convertListToJSON(spec.getAudioTrackIds())
            };

        return getRecordSet(selection, selectionArgs, null);
    }

    @Override
    public WritableCacheRecord getRecordByState(final Downloadable.DownloadableState requestedState, final PriorityOrder priority) {
        // status holds the enum name written by buildContentValuesFromRecord.
        final String selection = String.format("%s = ?", "status");
        final String[] selectionArgs = {requestedState.name()};
        // Any priority other than MAX uses ascending order.
        final String orderBy = (priority == PriorityOrder.MAX) ? ORDER_BY_DESC : ORDER_BY_ASC;
        final List<WritableCacheRecord> records = getRecordSet(selection, selectionArgs, orderBy);

        // The whole matching set is loaded and only the first row is used; null when none match.
        return records.isEmpty() ? null : records.get(0);
    }

    @Override
    public int getNumRecordsByState(final Downloadable.DownloadableState state) {
        final String selection = String.format("%s = ?", "status");
        final String[] selectionArgs = {state.name()};

        return getNumRecords(selection, selectionArgs);
    }

    /**
     * A null selection counts all rows. Returns 0 on a database error, which callers cannot tell
     * apart from an empty table.
     */
    private int getNumRecords(@Nullable final String selection, @Nullable final String[] selectionArgs) {
        int numRecords = 0;
        DB_LOCK.readLock().lock();

        try {
            final SQLiteDatabase db = mDBOpenHelperSupplier.get().getReadableDatabase();

            // queryNumEntries returns a long, which is narrowed to int here.
            numRecords = (int) DatabaseUtils.queryNumEntries(db, "cached_content_table", selection, selectionArgs);
        } catch (final SQLiteException sqle) {
            DLog.exceptionf(sqle, "Could not open a readable database.");
        } finally {
            DB_LOCK.readLock().unlock();
        }

        return numRecords;
    }

    @Nonnull
    private List<WritableCacheRecord> getRecordSet(
            @Nullable final String selection,
            @Nullable final String[] selectionArgs,
            @Nullable final String orderBy) {
        // A mutable list that stays empty when there is no current user or the query fails.
        final List<WritableCacheRecord> records = Lists.newLinkedList();
        DB_LOCK.readLock().lock();
        Cursor cursor = null;

        try {
            // Each record needs an owning user; without a current user no query runs and an empty
            // list is returned.
            final Optional<User> currentUser = mIdentity.getHouseholdInfo().getCurrentUser();

            if (currentUser.isPresent()) {
                final SQLiteDatabase db = mDBOpenHelperSupplier.get().getReadableDatabase();
                cursor = db.query("cached_content_table",
                        /* columns */ null,
                        selection,
                        selectionArgs,
                        /* groupBy */ null,
                        /* having */ null,
                        orderBy);

                while (cursor != null && cursor.moveToNext()) {
                    records.add(buildRecordFromCursor(cursor, currentUser.get()));
                }
            }
        } catch (final SQLiteException sqle) {
            DLog.exceptionf(sqle, "Could not open a writable database.");
        } finally {
            // The cursor is closed before the read lock is released, so no open cursor outlives
            // the lock.
            if (cursor != null) {
                cursor.close();
            }
            DB_LOCK.readLock().unlock();
        }

        return records;
    }

    /**
     * Reverse of buildContentValuesFromRecord. The enum columns are parsed with valueOf, which
     * throws IllegalArgumentException for an unknown name; that is not an SQLiteException, so it
     * passes through getRecordSet's catch to the caller.
     */
    private WritableCacheRecord buildRecordFromCursor(final Cursor cursor, final User user) {
        final VideoSpecification.Builder specBuilder = VideoSpecification.newBuilder();
        specBuilder
            .setTitleId(cursor.getString(cursor.getColumnIndex("title_id")))
            .setStartTime(TimeSpan.fromSeconds(cursor.getInt(cursor.getColumnIndex("start_position"))))
            .setAudioFormat(AudioFormat.valueOf(cursor.getString(cursor.getColumnIndex("audio_format"))))
            .setMediaQuality(MediaQuality.valueOf(cursor.getString(cursor.getColumnIndex("media_quality"))))
            .setDuration(TimeSpan.fromSeconds(cursor.getInt(cursor.getColumnIndex("target_duration"))))
            .setAudioTrackIds(DBUtils.convertJSONToList(cursor.getString(cursor.getColumnIndex("audio_track_ids"))))
            .setPlaybackToken(cursor.getString(cursor.getColumnIndex("playback_token")));

        // A stored is_trailer of 'true' forces the Trailer type and ignores the content_type
        // column; any other text, NULL included, parses as false.
        if (Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("is_trailer")))) {
            specBuilder.setContentType(ContentType.Trailer);
        } else {
            specBuilder.setContentType(
                    ContentType.fromString(cursor.getString(cursor.getColumnIndex("content_type"))));
        }

        final VideoSpecification spec = specBuilder.build();
        final WritableCacheRecord record = new WritableCacheRecord(spec, user);

        record.setPriority(cursor.getInt(cursor.getColumnIndex("priority")));
        record.setLatestSource(cursor.getString(cursor.getColumnIndex("source")));
        record.setInitialSource(cursor.getString(cursor.getColumnIndex("initial_source")));
        // firstNonNull turns a NULL all_sources column into an empty string before decoding.
        record.setAllSources(DBUtils.convertJSONToSet(MoreObjects.firstNonNull(cursor.getString(cursor.getColumnIndex("all_sources")), "")));
        record.setNumberOfAttempts(cursor.getInt(cursor.getColumnIndex("retry_attempts")));
        record.setFilesizeKb(cursor.getInt(cursor.getColumnIndex("filesize_kb")));
        record.setIsLicensable(Boolean.parseBoolean(
                cursor.getString(cursor.getColumnIndex("is_licensable"))));
        // May leave the record without AudioVideoUrls when no usable URL is stored.
        setContentUrlFromCursor(record, cursor);
        record.setState(Downloadable.DownloadableState.valueOf(cursor.getString(cursor.getColumnIndex("status"))));
        record.setEndTime(TimeSpan.fromSeconds(cursor.getInt(cursor.getColumnIndex("end_position"))));
        final int downloadTimeSeconds = cursor.getInt(cursor.getColumnIndex("download_time_seconds"));
        // Only positive values set a download time, so a stored 0 leaves it unset; 3600 becomes a
        // Date at 3,600,000 ms.
        if (downloadTimeSeconds > 0) {
            record.setDownloadTime(new Date(TimeUnit.SECONDS.toMillis(downloadTimeSeconds)));
        }
        record.setDeferrable(Boolean.parseBoolean(
                cursor.getString(cursor.getColumnIndex("is_deferrable"))));
        record.setOfflineKeyId(cursor.getString(cursor.getColumnIndex("offline_keyid")));

        return record;
    }

    /**
     * Booleans are stored as 'true'/'false' text, enums by name(), and times in whole seconds.
     * Optional JSON columns are added only when there is something to write.
     */
    private static ContentValues buildContentValuesFromRecord(final WritableCacheRecord record) {
        final ContentValues recordValues = new ContentValues();

        final VideoSpecification spec = record.getSpecification();
        recordValues.put("title_id", spec.getTitleId());
        recordValues.put("is_trailer", Boolean.toString(spec.isTrailer()));
        recordValues.put("start_position", spec.getStartTime().getTotalSeconds());
        recordValues.put("audio_format", spec.getAudioFormat().name());
        recordValues.put("media_quality", spec.getMediaQuality().name());
        recordValues.put("target_duration", spec.getDuration().getTotalSeconds());
        recordValues.put("audio_track_ids", DBUtils.convertListToJSON(spec.getAudioTrackIds()));
        // end_position holds the last cached time and is read back through setEndTime.
        recordValues.put("end_position", record.getLastCachedTime().getTotalSeconds());
        recordValues.put("playback_token", spec.getPlaybackToken());
        final AudioVideoUrls audioVideoUrls = record.getAudioVideoUrls();
        // Written as an explicit null when there are no URLs, so an update clears encode_version,
        // whereas the URL JSON columns are left out and keep their old values.
        recordValues.put("encode_version", (audioVideoUrls == null) ? null : record.getAudioVideoUrls().getEncodeId());
        if (audioVideoUrls != null) {
            putContentUrlList(recordValues, audioVideoUrls.getContentUrls());
            putAudioTrackMetadataList(recordValues, audioVideoUrls.getAudioTrackMetadataList());
            putReturnedTitleRendition(recordValues, audioVideoUrls.getReturnedTitleRendition());
            putFailoverMap(recordValues, audioVideoUrls.getFailoverManager());
        }

        recordValues.put("priority", record.getPriority());
        recordValues.put("source", record.getLatestSource());
        recordValues.put("initial_source", record.getInitialSource());
        recordValues.put("all_sources", DBUtils.convertSetToJSON(record.getAllSources()));
        recordValues.put("status", record.getDownloadableState().name());
        recordValues.put("retry_attempts", record.getNumberOfAttempts());
        recordValues.put("filesize_kb", record.getFilesizeKB());
        recordValues.put("is_licensable", Boolean.toString(record.isLicensable()));
        // Added only when a download time is set; otherwise an update keeps the stored time and an
        // insert leaves it NULL.
        if (record.getDownloadTime() != null) {
            final Calendar downloadTimeInMilliseconds = Calendar.getInstance();
            downloadTimeInMilliseconds.setTime(record.getDownloadTime());
            recordValues.put(
                    "download_time_seconds",
                    TimeUnit.MILLISECONDS.toSeconds(downloadTimeInMilliseconds.getTimeInMillis()));
        }
        recordValues.put("is_deferrable", Boolean.toString(record.isDeferrable()));
        recordValues.put("offline_keyid", record.getOfflineKeyId());
        recordValues.put("content_type", spec.getContentType().name());

        return recordValues;
    }

    /**
     * Drops null entries and entries without a URL. If none remain, urls_json is not written, and
     * a serialization failure is logged with the column left out.
     */
    private static void putContentUrlList(@Nonnull final ContentValues contentValues,
                                                @Nonnull final List<ContentUrl> url) {
        Preconditions.checkNotNull(url, "url parameter cannot be null.");
        final Collection<ContentUrl> urlCollection = Collections2.filter(url, new Predicate<ContentUrl>() {
            @Override
            public boolean apply(@Nullable ContentUrl input) {
            return input != null && input.getUrl() != null;
            }
        });
        if (urlCollection.size() > 0) {
            try {
                contentValues.put("urls_json", OBJECT_MAPPER.writeValueAsString(urlCollection));
            } catch (final IOException ioe) {
                    DLog.warnf(ioe.getMessage());
            }
        }
    }

    /**
     * Prefers the urls_json list when it is non-empty and encode_version is non-null. Otherwise it
     * falls back to a single URL built from the url, session_id and cdn columns, with no failover
     * manager, and sets it only if that URL is non-null. A missing urls_json column (index -1) is
     * tolerated.
     */
    static void setContentUrlFromCursor(@Nonnull final WritableCacheRecord record, @Nonnull final Cursor cursor) {
        final int urlJsonColumnIndex = cursor.getColumnIndex("urls_json");
        String urlListJsonString = null;

        if (urlJsonColumnIndex != -1) {
            urlListJsonString = cursor.getString(urlJsonColumnIndex);
        }

        List<ContentUrl> urlList = null;

        if (!Strings.isNullOrEmpty(urlListJsonString)) {
            try {
                // A parse failure is logged and leaves urlList null, which forces the fallback
                // branch.
                urlList = OBJECT_MAPPER.readValue(urlListJsonString, CONTENT_URL_COLLECTION_TYPE);
            } catch (final IOException ioe) {
                    DLog.warnf(ioe.getMessage());
            }
        }

        List<AudioTrackMetadata> audioTrackMetadataList = getAudioTrackMetadataList(cursor);

        ReturnedTitleRendition returnedTitleRendition = getReturnedTitleRendition(cursor);

        FailoverManager failoverManager = getFailoverMap(cursor);
        final String encodeVersion = cursor.getString(cursor.getColumnIndex("encode_version"));

        if ((urlList != null) && (urlList.size() > 0) && (encodeVersion != null)) {
            if (audioTrackMetadataList.size() > 0) {
                record.setAudioVideoUrls(new AudioVideoUrls(ImmutableList.copyOf(urlList), ImmutableList.copyOf(audioTrackMetadataList), encodeVersion, Collections.<String, String>emptyMap(), failoverManager, returnedTitleRendition));
            } else {
                record.setAudioVideoUrls(new AudioVideoUrls(ImmutableList.copyOf(urlList), ImmutableList.<AudioTrackMetadata>of(), encodeVersion, Collections.<String, String>emptyMap(), failoverManager, returnedTitleRendition));
            }
        } else {
            // Fallback for rows that have no usable JSON list, built from the single-URL columns.
            final ContentUrl streamingUrl = new ContentUrl(cursor.getString(cursor.getColumnIndex("url")),
                    cursor.getString(cursor.getColumnIndex("session_id")),
                    cursor.getString(cursor.getColumnIndex("cdn")));

            if (streamingUrl.getUrl() != null) {
                record.setAudioVideoUrls(new AudioVideoUrls(ImmutableList.of(streamingUrl),
                        ImmutableList.<AudioTrackMetadata>of(),
                        encodeVersion,
                        Collections.<String, String>emptyMap(),
                        null, returnedTitleRendition));
            }
        }
    }

    /**
     * Only non-empty lists are written; an empty list leaves audio_track_metadata_json out of the
     * values.
     */
    static void putAudioTrackMetadataList(
            @Nonnull final ContentValues contentValues,
            @Nonnull final List<AudioTrackMetadata> audioTrackMetadataList) {
        Preconditions.checkNotNull(contentValues, "contentValues");
        Preconditions.checkNotNull(audioTrackMetadataList, "audioTrackMetadataList");
        if (audioTrackMetadataList.size() > 0) {
            try {
                contentValues.put("audio_track_metadata_json", OBJECT_MAPPER.writeValueAsString(audioTrackMetadataList));
            } catch (final IOException ex) {
                    DLog.warnf(ex.getMessage());
            }
        }
    }

    @Nonnull
    static List<AudioTrackMetadata> getAudioTrackMetadataList(@Nonnull final Cursor cursor) {
        Preconditions.checkNotNull(cursor, "cursor");
        List<AudioTrackMetadata> audioTrackMetadataList = Lists.newArrayList();
        final int audioMetadataJsonColumnIndex = cursor.getColumnIndex("audio_track_metadata_json");
        String audioTrackMetadataListJsonString = null;

        if (audioMetadataJsonColumnIndex != -1) {
            audioTrackMetadataListJsonString = cursor.getString(audioMetadataJsonColumnIndex);
        } else {
            DLog.warnf("CachedDB table don't have column named audio_track_metadata_json");
        }

        if (!Strings.isNullOrEmpty(audioTrackMetadataListJsonString)) {
            try {
                audioTrackMetadataList = OBJECT_MAPPER.readValue(audioTrackMetadataListJsonString, AUDIO_TRACK_METADATA_COLLECTION_TYPE);
            } catch (final IOException ex) {
                    DLog.warnf(ex.getMessage());
            }
        }

        return audioTrackMetadataList;
    }

    /**
     * A null rendition leaves returned_title_rendition out of the values; a serialization failure
     * is logged.
     */
    static void putReturnedTitleRendition(@Nonnull final ContentValues contentValues,
            @Nullable final ReturnedTitleRendition returnedTitleRendition) {
        Preconditions.checkNotNull(contentValues, "contentValues");
        if (returnedTitleRendition != null) {
            try {
                contentValues.put("returned_title_rendition",
                        OBJECT_MAPPER.writeValueAsString(returnedTitleRendition));
            } catch (final IOException ex) {
                DLog.warnf("Failed to putReturnedTitleRendition in CacheDB due to %s", ex.getMessage());
            }
        }
    }

    /**
     * A null manager leaves failover_map out of the values; a serialization failure is logged.
     */
    static void putFailoverMap(@Nonnull final ContentValues contentValues,
                                                      @Nullable final FailoverManager failoverManager) {
        Preconditions.checkNotNull(contentValues, "contentValues");
        if (failoverManager != null) {
            try {
                contentValues.put("failover_map",
                        OBJECT_MAPPER.writeValueAsString(failoverManager));
            } catch (final IOException ex) {
                DLog.warnf("Failed to putFailoverMap in CacheDB due to %s", ex.getMessage());
            }
        }
    }

    @Nullable
    static ReturnedTitleRendition getReturnedTitleRendition(@Nonnull final Cursor cursor) {
        Preconditions.checkNotNull(cursor, "cursor");
        final int returnedTitleRenditionJsonColumnIndex = cursor.getColumnIndex("returned_title_rendition");
        String returnedTitleRenditionJsonString = null;

        if (returnedTitleRenditionJsonColumnIndex != -1) {
            returnedTitleRenditionJsonString = cursor.getString(returnedTitleRenditionJsonColumnIndex);
        } else {
            DLog.warnf("CachedDB table don't have column named returned_title_rendition");
        }

        if (!Strings.isNullOrEmpty(returnedTitleRenditionJsonString)) {
            try {
                return OBJECT_MAPPER.readValue(returnedTitleRenditionJsonString, ReturnedTitleRendition.class);
            } catch (final IOException ex) {
                DLog.warnf("Failed to getReturnedTitleRendition from CacheDB due to %s", ex.getMessage());
            }
        }

        return null;
    }

    @Nullable
    static FailoverManager getFailoverMap(@Nonnull final Cursor cursor) {
        Preconditions.checkNotNull(cursor, "cursor");
        final String failoverMapString = cursor.getString(cursor.getColumnIndex("failover_map"));

        if (!Strings.isNullOrEmpty(failoverMapString)) {
            try {
                return OBJECT_MAPPER.readValue(failoverMapString, FailoverManager.class);
            } catch (final IOException ex) {
                DLog.warnf("Failed to getFailoverMap from CacheDB due to %s", ex.getMessage());
            }
        }

        return null;
    }
}
