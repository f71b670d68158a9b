/*
 * Stores events as rows of the SQLite table "events", using DBEventTransformer to convert between
 * EventData and rows or ContentValues. Every public method is synchronized on the instance, so
 * calls through one instance never interleave. persistEvent inserts an event whose id is -1 and
 * writes the new row id back into it; any other event is updated by _id, and deletes also match on
 * _id. Failures to open the database and SQLite errors are logged and reported as null or false
 * rather than thrown.
 */
package com.amazon.avod.events;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.amazon.avod.db.DBOpenHelperSupplier;
import com.amazon.avod.events.db.DBEvent;
import com.amazon.avod.events.db.upgrade.DBEventUpgradeManager;
import com.amazon.avod.util.DLog;
import com.google.common.base.Suppliers;

import java.util.LinkedList;
import java.util.List;

/**
 * Persists events using a SQLite database file.  Handles DB I/O.  This class uses
 * synchronized to control access to the DB.
 */
public class DBEventPersistance implements EventPersistance {

    /**
     * Asked for the open helper on every database access and on cleanup; the default one is built
     * with memoized upgrade-manager and schema suppliers.
     */
    private final DBOpenHelperSupplier mDBOpenHelperSupplier;
    private final DBEventTransformer mTransformer;

    public DBEventPersistance(final Context context) {
        // Wires the default helper supplier and transformer; the package-private constructor
        // accepts both collaborators directly.
        this(new DBOpenHelperSupplier(
                context,
                Suppliers.memoize(DBEventUpgradeManager::new),
                Suppliers.memoize(DBEvent::new)),
            new DBEventTransformer());
    }

    /* package */ DBEventPersistance(final DBOpenHelperSupplier dbOpenHelperSupplier,
                                     final DBEventTransformer transformer) {
        mDBOpenHelperSupplier = dbOpenHelperSupplier;
        mTransformer = transformer;
    }

    @Override
    public synchronized EventData getEvent(final long id) {
        // Queries by id alone and returns the first row.
        final List<EventData> result = this.getEvents(EventQueryRequestBuilder.start().addIdMatch(id).build());
        // Covers both a database that could not be opened, where getEvents returns null, and an id
        // with no row.
        if ((result == null) || result.isEmpty()) {
            return null;
        }
        return result.get(0);
    }

    @Override
    public synchronized List<EventData> getEvents(final EventQueryRequest request) {
        // Rows are appended in cursor order, so the request's sort order is kept.
        final List<EventData> result = new LinkedList<>();

        Cursor cursor = null;
        try {
            final SQLiteDatabase db = this.getReadableDatabase();

            // A database that cannot be opened yields null, while query errors yield a possibly
            // partial list, so callers must handle both.
            if (db == null) {
                return null;
            }

            DLog.devf("Running query: %s", request);

            // Not distinct, all columns, with selection, arguments, sort order and limit all taken
            // from the request.
            cursor = db.query(
                    /*distinct*/ false,
                    "events",
                    /*columns*/ null,  // load all columns
                    request.getSelection(),
                    request.getSelectionArgs(),
                    /*groupBy*/ null,
                    /*having*/ null,
                    request.getSortOrder(),
                    request.getLimit());

            while ((cursor != null) && cursor.moveToNext()) {
                final EventData data = mTransformer.toEventData(cursor);
                DLog.devf("Fetched and constructed %s", data);
                result.add(data);
            }
        } catch (final Exception e) {
            // Any failure while querying or converting is logged; rows added before it are still
            // returned.
            DLog.exceptionf(e);
        } finally {
            // Closed in finally so the cursor is released on success and on failure alike.
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    @Override
    public synchronized boolean persistEvent(final EventData data) {
        // An id of -1 marks an event that has never been stored.
        return (-1L == data.getId()) ? innerInsertEvent(data) : innerUpdateEvent(data);
    }

    @Override
    public synchronized boolean deleteEvent(final EventData data) {
        return innerDeleteEvent(data);
    }

    @Override
    public synchronized void cleanUpEvents() {
        // Cleanup is left wholly to the open helper, under the same instance lock as the other
        // calls.
        mDBOpenHelperSupplier.get().cleanupDB();
    }

    private boolean innerInsertEvent(final EventData data) {
        boolean result = false;

        final SQLiteDatabase db = this.getWritableDatabase();

        if (db == null) {
            return result;
        }

        try {
            // insertOrThrow raises SQLiteException on failure, which is caught below and gives
            // false.
            final long id = db.insertOrThrow("events", "", mTransformer.toContentValues(data));
            // The generated row id is stored in the event, so a later persistEvent on it becomes
            // an update.
            result = id >= 0;
            if (result) {
                data.setId(id);
            }
        } catch (final SQLiteException e) {
            DLog.exceptionf(e);
        }

        return result;
    }
    private boolean innerUpdateEvent(final EventData data) {
        boolean result = false;

        final SQLiteDatabase db = this.getWritableDatabase();

        if (db == null) {
            return result;
        }

        try {
            final long affectedRows = db.update(
                    "events",
                    mTransformer.toContentValues(data),
                    "_id=?",
                    new String[] {Long.toString(data.getId())});
            // An id with no matching row updates zero rows and returns false; nothing is inserted
            // instead.
            result = affectedRows > 0;
        } catch (final SQLiteException e) {
            DLog.exceptionf(e);
        }

        return result;
    }

    private boolean innerDeleteEvent(final EventData data) {
        boolean result = false;

        final SQLiteDatabase db = this.getWritableDatabase();

        if (db == null) {
            return result;
        }

        try {
            final long deleted = db.delete(
                    "events",
                    "_id=?",
                    new String[] { Long.toString(data.getId())});
            // Deleting an id that is not present returns false.
            result = deleted > 0;
        } catch (final SQLiteException e) {
            DLog.exceptionf(e);
        }

        return result;
    }

    private SQLiteDatabase getReadableDatabase() {
        SQLiteDatabase result = null;
        try {
            // Opening can throw SQLiteException; it is logged and null is returned for callers to
            // check.
            result = mDBOpenHelperSupplier.get().getReadableDatabase();
        } catch (final SQLiteException e) {
            DLog.exceptionf(e);
        }
        return result;
    }

    private SQLiteDatabase getWritableDatabase() {
        SQLiteDatabase result = null;
        try {
            // Same handling as the readable case, for insert, update and delete.
            result = mDBOpenHelperSupplier.get().getWritableDatabase();
        } catch (final SQLiteException e) {
            DLog.exceptionf(e);
        }
        return result;
    }
}
