package com.amazon.avod.media.framework.network;

import com.amazon.avod.db.DBConstraint;
import com.amazon.avod.db.DBTable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

/**
 * The DB Table containing information related to different Wifi APs and Mobile networks we've used
 * before, with their last known bandwidths and bandwidth heuristic state.
 */
public class NetworkHistoryTable implements DBTable {

    /**
     * This is the stored table name, and it holds mobile and ethernet rows too. Changing it would
     * point at a different table.
     */
    public static final String TABLE_NAME = "access_point_table";

    /**
     * Column names.
     */
    public static class ColumnNames {
        /** Column storing the attached network name */
        public static final String ACCESS_POINT_ID = "access_point_id";

        /** Column storing the attached network's last known bandwidth */
        public static final String BANDWIDTH = "bandwidth";

        /** Column storing the internal bandwidth heuristic state */
        public static final String HEURISTICS_STATE = "heuristics_state";

        /** Column storing the attached network's heuristic bandwidth estimation */
        public static final String HEURISTIC_BANDWIDTH = "heuristic_bandwidth";

        /** Column storing the bandwidth heuristic's standard deviation */
        public static final String HEURISTIC_BANDWIDTH_STDEV = "heuristic_bandwidth_stdev";

        /** Column storing the last time the network history was updated */
        public static final String LAST_USED_TIME = "last_used";
    }

    /**
     * access_point_id is unique and not null, so each network name has exactly one row.
     */
    private static final ImmutableMap<String, String> COLUMNS =
            ImmutableMap.<String, String>builder()
                    .put("_id", "INTEGER primary key autoincrement")
                    .put(ColumnNames.ACCESS_POINT_ID, "TEXT unique not null")
                    .put(ColumnNames.BANDWIDTH, "INTEGER")
                    .put(ColumnNames.HEURISTIC_BANDWIDTH, "INTEGER")
                    .put(ColumnNames.HEURISTIC_BANDWIDTH_STDEV, "INTEGER")
                    .put(ColumnNames.HEURISTICS_STATE, "BLOB")
                    .put(ColumnNames.LAST_USED_TIME, "LONG")
                    .build();

    /**
     * The map key is the index name and the value is its column list, here just the network name
     * used for lookups.
     */
    private static final ImmutableMap<String, String> INDICES =
            ImmutableMap.<String, String>builder()
                    .put("AccessPointId", String.format("(%s)", ColumnNames.ACCESS_POINT_ID))
                    .build();

    @Override
    public String getTableName() {
        return TABLE_NAME;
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
        // No constraints exist beyond those declared in the column definitions.
        return ImmutableList.of();
    }

    @Override
    public String getCleanUpWhereClause() {
        return null;
    }
}
