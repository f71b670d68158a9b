/*
 * Declares the SQLite schema of the media event table as name-to-definition maps, read through the
 * DBTable methods: five columns, one index on sequence and no constraints.
 */
package com.amazon.avod.media.events.dao;

import com.amazon.avod.db.DBConstraint;
import com.amazon.avod.db.DBTable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

/**
 * The table of stored media events, one row per event, ordered by sequence.
 */
public class MediaEventTable implements DBTable {
    public static final String TABLE_NAME = "mediaEvent";

    /**
     * appInstanceId is the only column without NOT NULL, matching the nullable field in
     * MediaEventRecord; the Guava builder keeps insertion order, so the columns appear as listed.
     */
    private static final ImmutableMap<String, String> COLUMNS = ImmutableMap.<String, String>builder()
            .put("sequence", "INTEGER NOT NULL")
            .put("appInstanceId", "TEXT")
            .put("timestamp", "INTEGER NOT NULL")
            .put("type", "TEXT NOT NULL")
            .put("payload", "TEXT NOT NULL")
            .build();

    /**
     * Maps the index name to its column list; here only sequence is indexed.
     */
    private static final ImmutableMap<String, String> INDICES = ImmutableMap.of("index_mediaEvent_sequence", "(sequence)");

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
        return ImmutableList.of();
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public String getCleanUpWhereClause() {
        // Returns null, so no clean-up clause is given for this table.
        return null;
    }
}
