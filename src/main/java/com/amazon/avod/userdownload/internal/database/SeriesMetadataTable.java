/*
 * Describes the series table to the database layer through DBTable: its two columns, no indexes,
 * no constraints, no cleanup clause and its name. The column map is built once at version 24 and
 * shared by every instance, while getColumnsForVersion rebuilds the same map for callers that ask
 * by version.
 */
package com.amazon.avod.userdownload.internal.database;

import com.amazon.avod.db.DBConstraint;
import com.amazon.avod.db.DBTable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

/**
 * Schema of the "series" table, keyed by series_asin; SeriesOffersTable's foreign key points here.
 */
public class SeriesMetadataTable implements DBTable {
    public static final String TABLE_NAME = "series";

    /**
     * Built once at class load; the version passed has no effect on the result.
     */
    private static final ImmutableMap<String, String> COLUMNS = getColumnsForVersion(24);
    /**
     * Empty: this table declares no indexes and no constraints of its own.
     */
    private static final ImmutableMap<String, String> INDICES = ImmutableMap.of();
    private static final ImmutableList<DBConstraint> CONSTRAINTS = ImmutableList.of();

    /**
     * The same two columns at every version.
     */
    public static ImmutableMap<String, String> getColumnsForVersion(final int databaseVersion) {
        // The argument is ignored; series_asin is the primary key, so SQLite refuses a second row
        // with the same asin.
        return new ImmutableMap.Builder<String, String>()
                .put(ColumnNames.SERIES_ASIN, "TEXT PRIMARY KEY")
                .put(ColumnNames.SERIES_TITLE, "TEXT not null")
                .build();
    }

    @Override
    public ImmutableMap<String, String> getColumns() {
        // The same shared immutable map is returned on each call.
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
        // Returns null, so no cleanup where clause is supplied for this table.
        return null;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    /** Defines the columns in SeriesMetadataTable.TABLE_NAME */
    public static class ColumnNames {
        /** Series asin */
        public static final String SERIES_ASIN = "series_asin";
        /** Series title */
        public static final String SERIES_TITLE = "series_title";
    }
}
