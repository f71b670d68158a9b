/*
 * Describes the drm table's schema through DBTable: a drm_asset_id primary key, three license
 * fields from version 1, and up to five more columns added at later versions. getColumnsForVersion
 * builds the column map for a requested version, while indexes and constraints are empty for every
 * version. The static fields cache the version 24 results for the instance getters. Column names
 * follow the same snapshot-class chain as the other tables, with ColumnNames as the public alias.
 */
package com.amazon.avod.userdownload.internal.database;

import com.amazon.avod.db.DBConstraint;
import com.amazon.avod.db.DBTable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

public class DrmTable implements DBTable {
    public static final String TABLE_NAME = "drm";
    
    /**
     * Cached version 24 maps hold the base 4 columns plus all five later additions, 9 in total.
     */
    private static final ImmutableMap<String, String> COLUMNS = getColumnsForVersion(24);
    private static final ImmutableMap<String, String> INDICES = getIndexesForVersion(24);
    private static final ImmutableList<DBConstraint> CONSTRAINTS = getConstraintsForVersion(24);
    
    /**
     * Versions 1 to 6 take the empty branch, but the else branch also adds nothing for 7 or below,
     * since every check needs at least 8. Each strict greater-than test therefore starts at the
     * version in the matching snapshot name: offline_keyid from 8, drm_scheme from 10,
     * renderer_scheme from 11, error_code from 19 and last_refresh_sec from 22. Version 10, for
     * example, yields the base 4 plus offline_keyid and drm_scheme.
     */
    public static ImmutableMap<String, String> getColumnsForVersion(final int databaseVersion) {
        final ImmutableMap.Builder<String, String> builder = new ImmutableMap.Builder<String, String>()
                .put(ColumnNames.DRM_ASSET_ID, "TEXT PRIMARY KEY")
                .put(ColumnNames.LICENSE_TYPE, "TEXT")
                .put(ColumnNames.EXPIRY_TIME, "INTEGER")
                .put(ColumnNames.VIEWING_PERIOD_HOURS, "INTEGER");
        
        if (databaseVersion == 1 || databaseVersion == 2 ||
                databaseVersion == 3 || databaseVersion == 4 ||
                databaseVersion == 5 || databaseVersion == 6) {
            /* no-op */
        } else {
            if (databaseVersion > 7) {
                builder.put(ColumnNames.OFFLINE_KEYID, "TEXT");
            }
            if (databaseVersion > 9) {
                builder.put(ColumnNames.DRM_SCHEME, "TEXT");
            }
            if (databaseVersion > 10) {
                builder.put(ColumnNames.RENDERER_SCHEME, "TEXT");
            }
            if (databaseVersion > 18) {
                builder.put(ColumnNames.ERROR_CODE, "TEXT");
            }
            if (databaseVersion > 21) {
                // Unlike the other added columns, this one is not null with a default of 0.
                builder.put(ColumnNames.LAST_REFRESH_TIME_SEC, "INTEGER NOT NULL DEFAULT 0");
            }
        }
        
        return builder.build();
    }
    
    /**
     * No indexes are defined for any version.
     */
    public static ImmutableMap<String, String> getIndexesForVersion(final int databaseVersion) {
        return new ImmutableMap.Builder<String, String>().build();
    }
    
    /**
     * No constraints are defined for any version; other tables point foreign keys at this one
     * instead.
     */
    public static ImmutableList<DBConstraint> getConstraintsForVersion(final int databaseVersion) {
        return new ImmutableList.Builder<DBConstraint>().build();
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
        return null;
    }
    
    @Override
    public String getTableName() {
        return TABLE_NAME;
    }
    
    /**
     * Both constraint classes and both index-name classes are empty placeholders that keep the
     * same alias-over-snapshot layout as the other tables.
     */
    private static class Constraints extends Constraints_V1 {}
    
    private static class Constraints_V1 {}
    
    private static class IndexNames extends IndexNames_V1 {}
    
    private static class IndexNames_V1 {}
    
    /**
     * Public alias for the newest snapshot, V22; snapshots exist only for the versions that added
     * a name: 1, 8, 10, 11, 19 and 22.
     */
    public static class ColumnNames extends ColumnNames_V22 {}
    
    // Current version of Column Names; Add Column Names here and update ColumnNames to extend it
    private static class ColumnNames_V22 extends ColumnNames_V19 {
        public static final String LAST_REFRESH_TIME_SEC = "last_refresh_sec";
    }
    
    // Snapshot of Column Names at V19
    private static class ColumnNames_V19 extends ColumnNames_V11 {
        public static final String ERROR_CODE = "error_code";
    }
    
    // Snapshot of Column Names at V11
    private static class ColumnNames_V11 extends ColumnNames_V10 {
        public static final String RENDERER_SCHEME = "renderer_scheme";
    }
    
    // Snapshot of Column Names at V10
    private static class ColumnNames_V10 extends ColumnNames_V8 {
        public static final String DRM_SCHEME = "drm_scheme";
    }
    
    // Snapshot of Column Names at V8
    private static class ColumnNames_V8 extends ColumnNames_V1 {
        public static final String OFFLINE_KEYID = "offline_keyid";
    }
    
    // Snapshot of Column Names at V1
    private static class ColumnNames_V1 {
        /** Drm asset id */
        public static final String DRM_ASSET_ID = "drm_asset_id";
        
        /**
         * The Java constant is LICENSE_TYPE but the stored column name is just "type".
         */
        public static final String LICENSE_TYPE = "type";
        
        /** Expiry time of the license associated with the asset id */
        public static final String EXPIRY_TIME = "expiry";
        
        /** The viewing period in hours of the downloaded video */
        public static final String VIEWING_PERIOD_HOURS = "view_hours";
    }
}
