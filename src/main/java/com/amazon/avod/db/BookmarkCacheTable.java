/*
 * Describes the schema of the bookmark cache table: its columns, one unique index and one
 * uniqueness constraint, all built for version 2 by static helpers that take any version. Column
 * names and types sit in nested classes, where version 2 adds a profile id to version 1 and the
 * public ColumnNames and ColumnTypes classes expose the newest layer. A synchronized lazy getter
 * hands out one shared instance, which holds no state of its own.
 */
package com.amazon.avod.db;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

/**
 * Manages a table which acts as a cache for bookmarks.
 */
public class BookmarkCacheTable implements DBTable {
    private static BookmarkCacheTable mInstance;

    /**
     * Built once, when the class loads, for version 2, so every caller gets the same immutable
     * objects.
     */
    private static final ImmutableMap<String, String> COLUMNS = getColumnsForVersion(2);

    private static final ImmutableList<DBConstraint> CONSTRAINTS = getConstraintsForVersion(2);

    private static final ImmutableMap<String, String> INDICES = getIndicesForVersion(2);

    public static final String TABLE_NAME = "bookmark_cache";

    /**
     * Version 1 yields six columns in insertion order. Any version of 2 or more adds profile_id as
     * a seventh column, so passing 1 gives the old schema and passing 2 gives the current one.
     */
    public static ImmutableMap<String, String> getColumnsForVersion(final int version) {
        final ImmutableMap.Builder builder =
                new ImmutableMap.Builder<>()
                        .put(ColumnNames._ID, ColumnTypes._ID)
                        .put(ColumnNames.USER_ID, ColumnTypes.USER_ID)
                        .put(ColumnNames.ASIN, ColumnTypes.ASIN)
                        .put(ColumnNames.TIMECODE_TYPE, ColumnTypes.TIMECODE_TYPE)
                        .put(ColumnNames.TIMECODE, ColumnTypes.TIMECODE)
                        .put(ColumnNames.LAST_UPDATE, ColumnTypes.LAST_UPDATE);

        if (version >= 2) {
            builder.put(ColumnNames.PROFILE_ID, ColumnTypes.PROFILE_ID);
        }

        return builder.build();
    }

    public static ImmutableMap<String, String> getIndicesForVersion(final int version) {
        // For example, version 2 gives "(user_id,asin,timecode_type,profile_id)", and version 1
        // gives the same list without profile_id.
        final String secondaryKey = "(" + Joiner.on(",").join(getSecondaryKeyForVersion(version)) + ")";

        return ImmutableMap.<String, String>builder()
                .put("bookmark_cache_by_secondary_key", secondaryKey)
                .build();
    }

    // rows with the same secondary key replace each other
    public static ImmutableList<DBConstraint> getConstraintsForVersion(final int version) {
        final UniquenessConstraint secondaryKeyConstraint =
            new UniquenessConstraint(
                    getSecondaryKeyForVersion(version),
                    "REPLACE");

        return ImmutableList.<DBConstraint>of(secondaryKeyConstraint);
    }

    /**
     * The index and the uniqueness constraint both take their columns from this list, so for a
     * given version they always name the same columns.
     */
    public static ImmutableList<String> getSecondaryKeyForVersion(final int version) {
        ImmutableList.Builder builder = new ImmutableList.Builder<>()
            .add(ColumnNames.USER_ID)
            .add(ColumnNames.ASIN)
            .add(ColumnNames.TIMECODE_TYPE);

        if (version >= 2) {
            builder.add(ColumnNames.PROFILE_ID);
        }

        return builder.build();
    }

    private BookmarkCacheTable() { }

    /**
     * Returns an instance of {@link BookmarkCacheTable}.
     * @return The singleton instance of BookmarkCacheTable.
     */
    public static synchronized BookmarkCacheTable getInstance() {
        if (mInstance == null) {
            mInstance = new BookmarkCacheTable();
        }

        return mInstance;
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
        return CONSTRAINTS;
    }

    @Override
    public String getCleanUpWhereClause() {
        // DBOpenHelper.cleanupDB passes this null as the where clause of SQLiteDatabase.delete,
        // which then removes every row of the table.
        return null;
    }

    // Can have many bookmarks within this table, each per profile in account.
    private static class ColumnNames_V1 {
        public static final String _ID = "_id";

        public static final String USER_ID = "user_id";
        public static final String ASIN = "asin";
        public static final String TIMECODE_TYPE = "timecode_type";
        public static final String TIMECODE = "timecode";
        public static final String LAST_UPDATE = "last_update";
    }

    private static class ColumnNames_V2 extends ColumnNames_V1 {
        public static final String PROFILE_ID = "profile_id";
    }

    public static class ColumnNames extends ColumnNames_V2 {}

    private static class ColumnTypes_V1 {
        /**
         * INTEGER PRIMARY KEY makes _id the SQLite row id, so SQLite assigns it when an insert
         * leaves it out.
         */
        public static final String _ID = "INTEGER PRIMARY KEY";
        public static final String USER_ID = "TEXT NOT NULL";
        public static final String ASIN = "TEXT NOT NULL";
        public static final String TIMECODE_TYPE = "TEXT NOT NULL";

        public static final String TIMECODE = "INTEGER";
        public static final String LAST_UPDATE = "INTEGER";
    }

    /**
     * The empty-string default lets rows inserted without a profile id still satisfy NOT NULL.
     */
    private static class ColumnTypes_V2 extends ColumnTypes_V1 {
        /** Column for profile id */
        public static final String PROFILE_ID = "TEXT NOT NULL DEFAULT ''";
    }

    public static class ColumnTypes  extends ColumnTypes_V2 {}

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }
}
