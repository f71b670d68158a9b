/*
 * Declares the "drm_owner_table" SQL table, which pairs an ASIN with an owner id. Unlike
 * DrmContentTable, asin is not unique, so one ASIN may map to many owners. The getters return
 * static immutable maps.
 */
package com.amazon.avod.drm.db;

import android.provider.BaseColumns;

import com.amazon.avod.db.DBConstraint;
import com.amazon.avod.db.DBTable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

/**
 * Maps titleIds to ownerIds.
 */
@Deprecated
class DrmOwnerTable implements com.amazon.avod.db.DBTable {

    /**
     * This is the table name returned by getTableName.
     */
    public static final String TABLE_NAME = "drm_owner_table";

    /**
     * A line contains:
     *  - ASIN, which is a unique identifier of a video
     *  - ownerId
     *
     * Nothing forbids multiple ownerIds for the same ASIN to exist in the Database.
     */
    public static final ImmutableMap<String, String> COLUMNS =
        ImmutableMap.<String, String>builder()
            .put(BaseColumns._ID, "INTEGER primary key autoincrement")
            .put(ColumnNames.ASIN, "TEXT not null")
            .put(ColumnNames.OWNER_ID, "TEXT not null")
          .build();

    /**
     * Indexes the non-unique asin column; the format call produces "(asin)".
     */
    private static final ImmutableMap<String, String> INDICES =
        ImmutableMap.<String, String>builder()
            .put(IndexNames.ASIN, String.format("(%s)", ColumnNames.ASIN))
          .build();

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
        // Declares no table-level constraints beyond the per-column not-null rules.
        return ImmutableList.of();
    }

    @Override
    public String getCleanUpWhereClause() {
        // Returns null, so this table supplies no cleanup where clause.
        return null;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    /**
     * These names are used both as keys in COLUMNS and inside the index definition.
     */
    public static class ColumnNames {
        public static final String ASIN = "asin";
        public static final String OWNER_ID = "owner_id";
    }

    public static class IndexNames {
        public static final String ASIN = "asin_index";
    }
}
