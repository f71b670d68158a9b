/*
 * Describes the SQLite table of queued media reports for the DB layer: three columns, with no
 * indexes, no constraints and a null clean-up clause.
 */
package com.amazon.avod.media.events.dao;

import com.amazon.avod.db.DBConstraint;
import com.amazon.avod.db.DBTable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

/**
 * The table of media reports waiting to be sent; the id is given by SQLite.
 */
public class MediaReportTable implements DBTable {
    public static final String TABLE_NAME = "mediaReport";

    /**
     * ImmutableMap keeps insertion order, so the columns come out as id, appInstanceId, payload;
     * SQLite's AUTOINCREMENT never reuses an id, so ids rise with insertion order.
     */
    private static final ImmutableMap<String, String> COLUMNS = ImmutableMap.<String, String>builder()
            .put("id", "INTEGER PRIMARY KEY AUTOINCREMENT")
            .put("appInstanceId", "TEXT NOT NULL")
            .put("payload", "TEXT NOT NULL")
            .build();

    @Override
    public ImmutableMap<String, String> getColumns() {
        return COLUMNS;
    }

    @Override
    public ImmutableMap<String, String> getIndexes() {
        return ImmutableMap.of();
    }

    @Override
    public ImmutableList<DBConstraint> getConstraints() {
        return ImmutableList.of();
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public String getCleanUpWhereClause() {
        return null;
    }
}
