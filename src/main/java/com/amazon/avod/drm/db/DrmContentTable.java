/*
 * Declares the schema of the "drm_table" SQL table, one row per title, holding its DRM asset id,
 * license type, expiry and viewing-hour values. The static column and index maps are built once,
 * and the DBTable getters hand them out unchanged.
 */
package com.amazon.avod.drm.db;

import android.provider.BaseColumns;

import com.amazon.avod.db.DBConstraint;
import com.amazon.avod.db.DBTable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

/**
 * DBTable for storing DRM content specific info
 */
@Deprecated
class DrmContentTable implements DBTable {

    public static final String TABLE_NAME = "drm_table";

    /**
     * Maps each column name to the SQL type and constraint text written after it. The unique
     * constraints on asin and drm_id allow at most one row per ASIN and per asset id. Expiry and
     * viewing hours may be null.
     */
    private static final ImmutableMap<String, String> COLUMNS =
        ImmutableMap.<String, String>builder()
            .put(BaseColumns._ID, "INTEGER primary key autoincrement")
            .put(ColumnNames.ASIN, "TEXT unique not null")
            .put(ColumnNames.DRM_ASSET_ID, "TEXT unique not null")
            .put(ColumnNames.LICENSE_TYPE, "TEXT not null")
            .put(ColumnNames.EXPIRY_TIME, "INTEGER")
            .put(ColumnNames.VIEWING_PERIOD_HOURS, "INTEGER")
          .build();

    /**
     * Maps an index name to its parenthesised column list; String.format here yields "(asin)".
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
        // Declares no table-level constraints; the column strings above carry the unique and
        // not-null rules.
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
     * The column names are shared by COLUMNS and INDICES, so the index always names an existing
     * column.
     */
    public static class ColumnNames {
        public static final String ASIN = "asin";
        public static final String DRM_ASSET_ID = "drm_id";
        public static final String LICENSE_TYPE = "type";
        public static final String EXPIRY_TIME = "expiry";
        public static final String VIEWING_PERIOD_HOURS = "view_hours";
    }

    public static class IndexNames {
        public static final String ASIN = "asin_index";
    }
}
