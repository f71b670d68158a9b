/*
 * Stores media report records (an id, an app instance id and a payload string) in one SQLite table
 * and reads them back. Every insert, delete and cleanup takes the write side of one static
 * read-write lock, and every query takes the read side, so readers in all instances can run
 * together while a writer runs alone. Writes go through the writable connection and queries
 * through the readable one, and the public constructor obtains both from the same helper supplier.
 * Two cursor helpers turn query rows into lists by reading columns by position, so the select
 * strings must list columns in that order. A separate one-shot method deletes an older V1 copy of
 * the database, guarded by a flag kept in configuration.
 */
package com.amazon.avod.media.events.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.db.DBOpenHelperSupplier;
import com.amazon.avod.media.events.AloysiusConfig;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class is thread-safe; all instances share a single read-write lock.
 */
public class SQLiteMediaReportDAO implements MediaReportDAO {

    // We need to share lock across all instances of this class. One way to achieve it, is to
    // make all methods `synchronized`. We prefer `ReadWriteLock` as it allows reads to be
    // concurrent.
    private static final ReadWriteLock DB_LOCK = new ReentrantReadWriteLock();

    /**
     * The supplier is kept so clear() can reach the helper's cleanupDB later; the two connections
     * below are fixed once the object is built.
     */
    private final DBOpenHelperSupplier mDBOpenHelper;
    private final SQLiteDatabase mReadableConnection;
    private final SQLiteDatabase mWritableConnection;
    private final AloysiusConfig mAloysiusConfig;
    private final Context mContext;
    private final MediaReportTable mTable;
    /**
     * Joins to "id,appInstanceId,payload" in this order, which readListFromCursor relies on when
     * it reads indices 0, 1 and 2.
     */
    private final String mSelectAllFields = Joiner.on(",").join("id", "appInstanceId", "payload");

    public SQLiteMediaReportDAO(
            @Nonnull final DBOpenHelperSupplier dbOpenHelper,
            @Nonnull final AloysiusConfig aloysiusConfig,
            @Nonnull final Context context) {

        // The public constructor obtains both connections here, once, rather than on each call;
        // dbOpenHelper.get() is called once for each of them.
        this(dbOpenHelper,
                dbOpenHelper.get().getReadableDatabase(),
                dbOpenHelper.get().getWritableDatabase(),
                aloysiusConfig,
                context);
    }

    /**
     * Supplied for testing purpose.
     */
    @VisibleForTesting
    SQLiteMediaReportDAO(
            @Nonnull final DBOpenHelperSupplier dbOpenHelper,
            @Nonnull final SQLiteDatabase readableConnection,
            @Nonnull final SQLiteDatabase writableConnection,
            @Nonnull final AloysiusConfig aloysiusConfig,
            @Nonnull final Context context) {

        mDBOpenHelper = Preconditions.checkNotNull(dbOpenHelper, "dbOpenHelper");
        mReadableConnection = Preconditions.checkNotNull(readableConnection, "readableConnection");
        mWritableConnection = Preconditions.checkNotNull(writableConnection, "writableConnection");
        mAloysiusConfig = Preconditions.checkNotNull(aloysiusConfig, "aloysiusConfig");
        mContext = Preconditions.checkNotNull(context, "context");
        // The table is always the media report table, so the testing constructor can swap
        // connections but not the table.
        mTable = MediaEventsDatabase.MEDIA_REPORT_TABLE;
    }

    @Nonnull
    @Override
    public MediaReportRecord insert(@Nonnull final MediaReportRecord mediaReportRecord) {
        // Because DB_LOCK is static, this excludes readers and writers in every instance of this
        // class, not just this one.
        DB_LOCK.writeLock().lock();
        try {
            final ContentValues content = new ContentValues();
            content.put("appInstanceId", mediaReportRecord.getAppInstanceId());
            content.put("payload", mediaReportRecord.getPayload());

            // The id column is left out of content, so the database assigns it; Android's insert
            // returns that row id, or -1 on failure, and the value is passed on as is.
            final long id = mWritableConnection.insert(mTable.getTableName(), null, content);
            // A new record is returned instead of the argument, so callers must use the returned
            // record to learn the assigned id.
            return new MediaReportRecord(id, mediaReportRecord.getAppInstanceId(), mediaReportRecord.getPayload());
        } finally  {
            DB_LOCK.writeLock().unlock();
        }
    }

    @Override
    public boolean remove(final long id) {
        DB_LOCK.writeLock().lock();
        try {
            // Builds "id = ?" with the id bound as a string argument; for id 42 the arguments are
            // {"42"}.
            final String selection = String.format(Locale.ENGLISH, "%s = ?", "id");
            final String[] selectionArgs = {String.valueOf(id)};
            final int rows = mWritableConnection.delete(mTable.getTableName(), selection, selectionArgs);
            // True when at least one row was deleted; an id with no row gives 0 rows and false.
            return (rows > 0);
        } finally  {
            DB_LOCK.writeLock().unlock();
        }
    }

    @Nonnull
    @Override
    public List<Long> getAllIds() {
        DB_LOCK.readLock().lock();
        try {
            // Produces "SELECT id FROM <table> ORDER BY id ASC", so ids come back in ascending
            // order.
            final String sql = String.format(Locale.ENGLISH,
                    "SELECT %s FROM %s ORDER BY %s ASC",
                    "id", mTable.getTableName(), "id");

            // Try-with-resources closes the cursor before the outer finally releases the read
            // lock.
            try (final Cursor cursor = mReadableConnection.rawQuery(sql, null)) {
                return readIdListFromCursor(cursor);
            }
        } finally  {
            DB_LOCK.readLock().unlock();
        }
    }

    @Override
    public void clear() {
        DB_LOCK.writeLock().lock();
        try {
            // Holding the write lock keeps every query and write off the database while the helper
            // cleans it up.
            mDBOpenHelper.get().cleanupDB();
        } finally  {
            DB_LOCK.writeLock().unlock();
        }
    }

    @Override
    public void clearLegacyDatabase() {
        // Once any earlier attempt has set this flag, the method returns, whether that attempt
        // succeeded or failed.
        if (mAloysiusConfig.mIsLegacyMediaEventsDatabaseCleared.getValue()) {
            return;
        }

        // When configuration turns the cleanup off, the flag is left unset, so later calls check
        // both conditions again.
        if (!mAloysiusConfig.shouldClearLegacyMediaEventsDatabase()) {
            return;
        }

        DB_LOCK.writeLock().lock();
        try {
            // A second helper, built from the application context with the V1 database descriptor,
            // is used only to delete that older database.
            final DBOpenHelperSupplier dbHelperV1 = new DBOpenHelperSupplier(
                    mContext.getApplicationContext(), new MediaEventsDatabaseNoOpUpgradeManager(
                    mContext.getApplicationContext()),
                    MediaEventsDatabaseNoOpUpgradeManager.MediaEventsDatabaseV1.getInstance());

            DLog.warnf("SQLiteMediaReportDAO deleting the legacy V1 copy of MediaEvents database");
            // Any exception from building the helper or deleting is caught below and only logged,
            // so callers never see it.
            dbHelperV1.deleteDatabase();
        } catch (final Exception e) {
            // This is not a fatal error, there just may be some extra junk on user device.
            DLog.warnf("SQLiteMediaReportDAO Failed to clear legacy MediaEvents database: %s", e);
        } finally {
            // Store that we attempted to clear the database in the configuration.
            mAloysiusConfig.mIsLegacyMediaEventsDatabaseCleared.updateValue(true);
            // The flag is set in this same finally block before unlocking, so a failed delete
            // still counts as attempted and later calls stop at the first check.
            DB_LOCK.writeLock().unlock();
        }
    }

    @Nonnull
    @Override
    public List<MediaReportRecord> getAll() {
        DB_LOCK.readLock().lock();
        try {
            // Selects the three columns in mSelectAllFields order, sorted by ascending id like
            // getAllIds.
            final String sql = String.format(Locale.ENGLISH,
                    "SELECT %s FROM %s ORDER BY %s ASC",
                    mSelectAllFields, mTable.getTableName(), "id");

            try (Cursor cursor = mReadableConnection.rawQuery(sql, null)) {
                return readListFromCursor(cursor);
            }
        } finally  {
            DB_LOCK.readLock().unlock();
        }
    }

    @Nullable
    @Override
    public MediaReportRecord getById(final long id) {
        DB_LOCK.readLock().lock();
        try {
            final String sql = String.format(Locale.ENGLISH,
                    "SELECT %s FROM %s WHERE %s = ? ORDER BY %s ASC",
                    mSelectAllFields, mTable.getTableName(), "id", "id");

            // The id is bound as a string argument to the "?" placeholder, not formatted into the
            // SQL.
            try (final Cursor cursor = mReadableConnection.rawQuery(sql, new String[] {Long.toString(id)})) {
                // Gives the first record, or null when no row has that id, since Iterables.get
                // returns the default for an empty list.
                return Iterables.get(readListFromCursor(cursor), 0, null);
            }
        } finally  {
            DB_LOCK.readLock().unlock();
        }
    }

    @Nonnull
    private List<MediaReportRecord> readListFromCursor(@Nonnull final Cursor cursor) {
        final List<MediaReportRecord> list = Lists.newArrayList();

        // A new cursor sits before its first row, so moveToNext visits each row once; an empty
        // result gives an empty list.
        while(cursor.moveToNext()) {
            // Columns are read by position, so changing the order in mSelectAllFields requires
            // changing these indices.
            final long id = cursor.getLong(0);
            final String appInstanceId = cursor.getString(1);
            final String payload = cursor.getString(2);

            list.add(new MediaReportRecord(id, appInstanceId, payload));
        }

        return list;
    }

    @Nonnull
    private List<Long> readIdListFromCursor(@Nonnull final Cursor cursor) {
        final List<Long> list = Lists.newArrayList();

        while(cursor.moveToNext()) {
            // Only column 0 is read, which matches the single id column selected by getAllIds.
            final long id = cursor.getLong(0);
            list.add(id);
        }

        return list;
    }
}
