/*
 * Describes the events table schema for the database layer: its name, column names with their SQL
 * type strings, its indexes, no constraints and no cleanup clause, all shared through one lazily
 * created instance.
 */
package com.amazon.avod.events.db;

import com.amazon.avod.db.DBConstraint;
import com.amazon.avod.db.DBTable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

public class EventsTable implements DBTable {

    public static final String TABLE_NAME = "events";

    public static final String TIMESTAMP = "Timestamp";
    public static final String ACCOUNT_ID = "AccountId";
    public static final String PROFILE_ID = "ProfileId";
    public static final String PRIORITY = "Priority";
    public static final String PROCESSED = "Processed";
    public static final String BODY = "Body";
    public static final String SESSION_ID = "SessionId";
    public static final String RETRYCOUNT = "RetryCount";

    public static final String TYPE = "Type";
    public static final String NAME = "Name";

    /**
     * Event tags are stored in the column named by this string, so tag queries filter on that
     * column.
     */
    public static final String TAG = "ASIN";

    private static EventsTable instance;

    /**
     * Guava's ImmutableMap keeps insertion order, so columns are listed in this order, with _id as
     * the integer primary key.
     */
    private static final ImmutableMap<String, String> COLUMNS = ImmutableMap.<String, String>builder()
            .put("_id", "INTEGER PRIMARY KEY")
            .put(TAG, "STRING")
            .put(NAME, "STRING")
            .put(TYPE, "STRING")
            .put(SESSION_ID, "STRING")
            .put(PRIORITY, "INTEGER")
            .put(BODY, "STRING")
            .put(TIMESTAMP, "INTEGER")
            .put(RETRYCOUNT, "INTEGER")
            .put(PROCESSED, "INTEGER")
            .put(ACCOUNT_ID, "STRING")
            .put(PROFILE_ID, "STRING").build();

    /**
     * Each key names an index and each value is its parenthesized column list; the Profile index
     * is composite, covering type, account, profile, tag and session in that order.
     */
    private static final ImmutableMap<String, String> INDICES = ImmutableMap.<String, String>builder()
            .put(TAG, String.format("(%s)", TAG))
            .put(TYPE, String.format("(%s)", TYPE))
            .put(PRIORITY, String.format("(%s)", PRIORITY))
            .put(PROCESSED, String.format("(%s)", PROCESSED))
            .put("Profile", String.format("(%s, %s, %s, %s, %s)", TYPE, ACCOUNT_ID, PROFILE_ID, TAG, SESSION_ID))
            .build();

    private EventsTable() {
    }

    /**
     * Synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized EventsTable getInstance() {
        if (instance == null) {
            instance = new EventsTable();
        }

        return instance;
    }

    @Override
    public ImmutableMap<String, String> getColumns() {
        return COLUMNS;
    }

    @Override
    public ImmutableMap<String, String> getIndexes() {
        return INDICES;
    }

    @Override
    public ImmutableList<DBConstraint> getConstraints() {
        // An empty list means no constraints are declared for this table.
        return ImmutableList.of();
    }

    @Override
    public String getCleanUpWhereClause() {
        // Returns null, so no cleanup clause is supplied for this table.
        return null;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }
}
