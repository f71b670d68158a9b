/*
 * Describes the download table's schema for the database layer through the DBTable interface:
 * column names mapped to SQL type definitions, one index and three constraints.
 * getColumnsForVersion rebuilds the column set for a given schema version by starting from the
 * columns present since version 1 and appending each later group whose version check the argument
 * passes. Indexes and constraints come out the same for every version. The static fields cache the
 * version 24 results, and the instance getters return those cached objects. Column names sit in a
 * chain of snapshot classes, each extending the previous, so the public ColumnNames alias exposes
 * every name.
 */
package com.amazon.avod.userdownload.internal.database;

import com.amazon.avod.db.DBConstraint;
import com.amazon.avod.db.DBTable;
import com.amazon.avod.db.ForeignKeyConstraint;
import com.amazon.avod.db.UniquenessConstraint;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

public class DownloadsTable implements DBTable {
    public static final String TABLE_NAME = "download";
    
    /**
     * Built once when the class initializes, from the same static builders callers can use for
     * older versions, so getColumns always reflects version 24.
     */
    private static final ImmutableMap<String, String> COLUMNS = getColumnsForVersion(24);
    private static final ImmutableMap<String, String> INDICES = getIndexesForVersion(24);
    private static final ImmutableList<DBConstraint> CONSTRAINTS = getConstraintsForVersion(24);
    
    /**
     * Base columns go in first, then version-gated groups in ascending version order, so the map's
     * iteration order lists the original columns before later additions. Version 1 yields the 22
     * base columns and version 24 yields 48. A version of zero or below gets just the base 22, and
     * anything above 24 matches 24. A repeated column name would make build() throw, so each name
     * must be added under exactly one gate.
     */
    public static ImmutableMap<String, String> getColumnsForVersion(final int databaseVersion) {
        final ImmutableMap.Builder<String, String> builder = new ImmutableMap.Builder<String, String>()
                .put("_id", "INTEGER PRIMARY KEY")
                .put(ColumnNames.ASIN, "TEXT not null")
                .put(ColumnNames.USER_ID, "TEXT not null")
                .put(ColumnNames.DOWNLOAD_TYPE, "TEXT not null")
                .put(ColumnNames.DOWNLOAD_STATE, "TEXT not null")
                .put(ColumnNames.DOWNLOAD_ERROR_CODE, "TEXT")
                .put(ColumnNames.DOWNLOAD_SESSION_ID, "TEXT")
                .put(ColumnNames.MEDIA_QUALITY, "TEXT not null")
                .put(ColumnNames.AUDIO_FORMAT, "TEXT not null")
                .put(ColumnNames.AUDIO_TRACK_IDS, "TEXT not null")
                .put(ColumnNames.EXPIRY_MS, "INTEGER")
                .put(ColumnNames.QUEUE_PRIORITY, "INTEGER not null")
                .put(ColumnNames.QUEUE_TIME, "INTEGER not null")
                .put(ColumnNames.STORAGE_PATH_TYPE, "TEXT not null")
                .put(ColumnNames.STORAGE_PATH, "TEXT not null")
                .put(ColumnNames.FILE_SIZE_BYTES, "INTEGER not null")
                .put(ColumnNames.PERCENT, "INTEGER not null")
                .put(ColumnNames.PROGRESS_MILESTONE, "INTEGER not null")
                .put(ColumnNames.ACTUAL_RUNTIME_MS, "INTEGER")
                .put(ColumnNames.DOWNLOAD_MANIFEST_URL, "TEXT")
                .put(ColumnNames.LAST_RETRY_TIME_MS, "INTEGER")
                .put(ColumnNames.DRM_ASSET_ID, "TEXT");

        // Bounded on both sides, unlike every other gate: owning_app_uid exists only for versions
        // 2 through 8. Version 8 includes it and version 9 drops it, while the columns gated at 3,
        // 5, 6 and 7 stay.
        if (databaseVersion >= 2 && databaseVersion < 9) {
            builder.put(ColumnNames.OWNING_APP_UID, "INTEGER not null");
        }
        if (databaseVersion >= 3) {
            builder.put(ColumnNames.OWNING_APP_SPECIFIC_ID, "TEXT");
        }
        if (databaseVersion >= 5) {
            builder.put(ColumnNames.VISIBILITY, "TEXT not null");
        }
        if (databaseVersion >= 6) {
            // Four duration columns are not null; the two timestamp columns accept null.
            builder.put(ColumnNames.EXECUTION_ACTIVE_DURATION_MS, "INTEGER not null")
                .put(ColumnNames.EXECUTION_INACTIVE_DURATION_MS, "INTEGER not null")
                .put(ColumnNames.EXECUTION_DISABLED_DURATION_MS, "INTEGER not null")
                .put(ColumnNames.QUEUED_DURATION_MS, "INTEGER not null")
                .put(ColumnNames.EXECUTION_TIMESTAMP_MS, "INTEGER")
                .put(ColumnNames.QUEUED_TIMESTAMP_MS, "INTEGER");
        }
        if (databaseVersion >= 7) {
            builder.put(ColumnNames.OWNING_APP_PACKAGE_NAME, "TEXT not null");
        }
        if (databaseVersion >= 12) {
            builder.put(ColumnNames.HAS_NOTIFIED_COMPLETION, "INTEGER not null");
        }
        if (databaseVersion >= 13) {
            builder.put(ColumnNames.AUDIO_TRACK_METADATA_JSON, "TEXT");
        }
        if (databaseVersion >= 15) {
            // Nullable with an explicit null default, unlike the zero-defaulted counters from
            // version 20 onward.
            builder.put(ColumnNames.CURRENT_CONSECUTIVE_RETRY_ATTEMPT, "INTEGER DEFAULT null");
        }
        if (databaseVersion >= 16) {
            builder.put(ColumnNames.DOWNLOAD_STORE_TYPE, "TEXT not null DEFAULT ''");
        }
        if (databaseVersion >= 18) {
            builder.put(ColumnNames.RELATIVE_STORAGE_PATH, "TEXT");
        }
        if (databaseVersion >= 20) {
                builder.put(ColumnNames.FURTHEST_MILESTONE, "INTEGER not null DEFAULT 0");
        }
        if (databaseVersion >= 21) {
            // All eight counters added at version 21 are not null and default to 0, so a row
            // written without them still satisfies the constraint.
            builder.put(ColumnNames.UNEXPECTED_ERROR_COUNT_SINCE_BASELINE, "INTEGER not null DEFAULT 0");
            builder.put(ColumnNames.BY_DESIGN_ERROR_COUNT_SINCE_BASELINE, "INTEGER not null DEFAULT 0");
            builder.put(ColumnNames.UNEXPECTED_ERROR_COUNT_SINCE_MILESTONE, "INTEGER not null DEFAULT 0");
            builder.put(ColumnNames.BY_DESIGN_ERROR_COUNT_SINCE_MILESTONE, "INTEGER not null DEFAULT 0");
            builder.put(ColumnNames.TIMES_AVAILABLE_WITHOUT_ERRORS, "INTEGER not null DEFAULT 0");
            builder.put(ColumnNames.TIMES_UNAVAILABLE_WITH_UNEXPECTED_ERRORS, "INTEGER not null DEFAULT 0");
            builder.put(ColumnNames.TIMES_UNAVAILABLE_WITH_UNEXPECTED_AND_BY_DESIGN_ERRORS, "INTEGER not null DEFAULT 0");
            builder.put(ColumnNames.TIMES_UNAVAILABLE_WITH_BY_DESIGN_ERRORS, "INTEGER not null DEFAULT 0");
        }
        if (databaseVersion >= 23) {
            builder.put(ColumnNames.IS_AUTO_DOWNLOAD, "INTEGER not null DEFAULT 0");
            builder.put(ColumnNames.IS_FULLY_WATCHED, "INTEGER not null DEFAULT 0");
        }
        if (databaseVersion >= 24) {
            // Nullable TEXT, the only column gated at version 24 and the last entry in the current
            // map.
            builder.put(ColumnNames.PROFILE_ID, "TEXT");
        }
        return builder.build();
    }
    
    /**
     * The argument is ignored: every version gets the same single index, whose value is the
     * parenthesized column list, here "(offer_asin)" under the name "downloads_asin_index".
     */
    public static ImmutableMap<String, String> getIndexesForVersion(final int databaseVersion) {
        final ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
        builder.put(IndexNames.ASIN, String.format("(%s)", ColumnNames.ASIN));
        return builder.build();
    }
    
    /**
     * The argument is ignored; every version gets the same three constraints in this order:
     * uniqueness first, then the two foreign keys.
     */
    public static ImmutableList<DBConstraint> getConstraintsForVersion(final int databaseVersion) {
        final ImmutableList.Builder<DBConstraint> builder = ImmutableList.builder();
        builder.add(Constraints.SECONDARY_KEY_CONSTRAINT);
        builder.add(Constraints.OFFER_ASIN_FOREIGN_KEY);
        builder.add(Constraints.DRM_FOREIGN_KEY);
        return builder.build();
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
     * Alias for the newest constraint snapshot, following the same inheritance pattern as
     * ColumnNames, so Constraints.X resolves to the field declared in Constraints_V1.
     */
    private static class Constraints extends Constraints_V1 {}
    
    private static class Constraints_V1 {
        /**
         * Pairs offer_asin with user_id as a combined uniqueness key and passes "REPLACE" as the
         * second argument to UniquenessConstraint.
         */
        public static final DBConstraint SECONDARY_KEY_CONSTRAINT = new UniquenessConstraint(
                ImmutableList.of(ColumnNames.ASIN, ColumnNames.USER_ID), "REPLACE");
        
        /**
         * Points offer_asin at a table named by a string literal, "title_offer", rather than at
         * another class's TABLE_NAME constant.
         */
        public static final DBConstraint OFFER_ASIN_FOREIGN_KEY = new ForeignKeyConstraint(
                ColumnNames.ASIN, "title_offer");
        
        /**
         * References DrmTable.TABLE_NAME, "drm", whose primary-key column is also named
         * drm_asset_id.
         */
        public static final DBConstraint DRM_FOREIGN_KEY = new ForeignKeyConstraint(
                ColumnNames.DRM_ASSET_ID, DrmTable.TABLE_NAME);
    }
    
    /**
     * Alias over the only index-name snapshot, so IndexNames.ASIN resolves to
     * "downloads_asin_index".
     */
    private static class IndexNames extends IndexNames_V1 {}
    
    private static class IndexNames_V1 {
        public static final String ASIN = "downloads_asin_index";
    }
        
    /**
     * The one public entry point to column names; the snapshot classes are private, so code
     * outside this file reaches every name through this alias by static field inheritance.
     */
    public static class ColumnNames extends ColumnNames_V24 {}
    
    // Current version of Column Names; Add Column Names here and update ColumnNames to extend it
    private static class ColumnNames_V24 extends ColumnNames_V23 {
        public static final String PROFILE_ID = "profile_id";
    }
    
    // Snapshot of Column Names at V23
    private static class ColumnNames_V23 extends ColumnNames_V21 {
        public static final String IS_AUTO_DOWNLOAD = "is_auto_download";
        public static final String IS_FULLY_WATCHED = "is_fully_watched";
    }
    
    // Snapshot of Column Names at V21
    private static class ColumnNames_V21 extends ColumnNames_V20 {
        /**
         * Java constant names differ from the stored column names here: the MILESTONE constants
         * map to columns ending in "since_completion".
         */
        public static final String UNEXPECTED_ERROR_COUNT_SINCE_BASELINE = "num_unexpected_errors_since_last_baseline";
        public static final String BY_DESIGN_ERROR_COUNT_SINCE_BASELINE = "num_by_design_errors_since_last_baseline";
        public static final String UNEXPECTED_ERROR_COUNT_SINCE_MILESTONE = "num_unexpected_errors_since_completion";
        public static final String BY_DESIGN_ERROR_COUNT_SINCE_MILESTONE = "num_by_design_errors_since_completion";
        public static final String TIMES_AVAILABLE_WITHOUT_ERRORS = "num_times_available_without_errors";
        public static final String TIMES_UNAVAILABLE_WITH_UNEXPECTED_ERRORS = "num_times_unavailable_with_unexpected_errors";
        public static final String TIMES_UNAVAILABLE_WITH_UNEXPECTED_AND_BY_DESIGN_ERRORS = "num_times_unavailable_with_unexpected_and_by_design_errors";
        public static final String TIMES_UNAVAILABLE_WITH_BY_DESIGN_ERRORS = "num_times_unavailable_with_by_design_errors";
    }
    
    // Snapshot of Column Names at V20
    private static class ColumnNames_V20 extends ColumnNames_V18 {
        public static final String FURTHEST_MILESTONE = "furthest_milestone";
    }
    
    // Snapshot of Column Names at V18
    private static class ColumnNames_V18 extends ColumnNames_V16 {
        public static final String RELATIVE_STORAGE_PATH = "relative_storage_path";
    }
    
    // Snapshot of Column Names at V16
    private static class ColumnNames_V16 extends ColumnNames_V15 {
        public static final String DOWNLOAD_STORE_TYPE = "download_store_type";
    }

    // Snapshot of Column Names at V15
    private static class ColumnNames_V15 extends ColumnNames_V13 {
        public static final String CURRENT_CONSECUTIVE_RETRY_ATTEMPT = "current_consecutive_retry_attempt";
    }
    
    // Snapshot of Column Names at V13
    private static class ColumnNames_V13 extends ColumnNames_V12 {
        public static final String AUDIO_TRACK_METADATA_JSON = "audio_track_metadata_json";
    }
    
    // Snapshot of Column Names at V12
    private static class ColumnNames_V12 extends ColumnNames_V7 {
        public static final String HAS_NOTIFIED_COMPLETION = "has_notified_completion";
    }
    
    // Snapshot of Column Names at V7
    private static class ColumnNames_V7 extends ColumnNames_V6 {
        public static final String OWNING_APP_PACKAGE_NAME = "owning_app_package_name";
    }
    
    // Snapshot of Column Names at V6
    private static class ColumnNames_V6 extends ColumnNames_V5 {
        public static final String EXECUTION_ACTIVE_DURATION_MS = "execution_active_duration_ms";
        public static final String EXECUTION_INACTIVE_DURATION_MS = "execution_inactive_duration_ms";
        public static final String EXECUTION_DISABLED_DURATION_MS = "execution_disabled_duration_ms";
        public static final String QUEUED_DURATION_MS = "queued_duration_ms";
        public static final String EXECUTION_TIMESTAMP_MS = "execution_timestamp_ms";
        public static final String QUEUED_TIMESTAMP_MS = "queued_timestamp_ms";
    }
    
    // Snapshot of Column Names at V5
    private static class ColumnNames_V5 extends ColumnNames_V3 {
        public static final String VISIBILITY = "visibility";
    }
    
    // Snapshot of Column Names at V3:
    private static class ColumnNames_V3 extends ColumnNames_V2 {
        public static final String OWNING_APP_SPECIFIC_ID = "owning_app_specific_id";
    }
    
    // Snapshot of Column Names at V2:
    private static class ColumnNames_V2 extends ColumnNames_V1 {
        /**
         * Still declared so the version 2 through 8 column sets can name this column, although
         * current schemas omit it.
         */
        @Deprecated
        public static final String OWNING_APP_UID = "owning_app_uid";
    }
    
    // Snapshot of Column Names at V1:
    private static class ColumnNames_V1 {
        /**
         * The ASIN constant maps to the column "offer_asin", which is also the column indexed and
         * foreign-keyed above.
         */
        public static final String ASIN = "offer_asin";
        public static final String USER_ID = "user_id";
        
        /** Type of the download */
        public static final String DOWNLOAD_TYPE = "download_type";
        /** State of the download */
        public static final String DOWNLOAD_STATE = "download_state";
        /** Error code of the download */
        public static final String DOWNLOAD_ERROR_CODE = "download_error_code";
        /** Download session id associate to the current download */
        public static final String DOWNLOAD_SESSION_ID = "qos_session_id";
        
        /** Requested highest quality for the download */
        public static final String MEDIA_QUALITY = "media_quality";
        /** The audio format selected for the download */
        public static final String AUDIO_FORMAT = "audio_format";
        /** The audio track(s) selected for the download */
        public static final String AUDIO_TRACK_IDS = "audio_track_ids";
        
        /**
         * Marked deprecated, yet still part of the base columns for every version.
         */
        @Deprecated
        public static final String EXPIRY_MS = "expiry_ms";
        /** Download queue priority */
        public static final String QUEUE_PRIORITY = "queue_priority";
        /** Time when the download entered the queue */
        public static final String QUEUE_TIME = "queue_time";
        /** Storage path type */
        public static final String STORAGE_PATH_TYPE = "storage_path_type";
        /** Storage path */
        public static final String STORAGE_PATH = "storage_path";
        
        /** File downloaded size in kb */
        public static final String FILE_SIZE_BYTES = "file_size_kb";
        /** File download percentage */
        public static final String PERCENT = "percent_downloaded";
        /** Ready to watch baseline */
        public static final String PROGRESS_MILESTONE = "is_ready_to_watch";
        /** Runtime of the video download */
        public static final String ACTUAL_RUNTIME_MS = "actual_runtime_ms";
        /** Download manifest url */
        public static final String DOWNLOAD_MANIFEST_URL = "manifest_url";
        /** Time of last download retry in ms */
        public static final String LAST_RETRY_TIME_MS = "last_retry_time_ms";
        
        /** The drm asset id of the download */
        public static final String DRM_ASSET_ID = "drm_asset_id";
    }
}
