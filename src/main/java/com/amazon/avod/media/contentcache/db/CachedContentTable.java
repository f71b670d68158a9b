/*
 * Describes the cached content table for the database layer: its name, column names with SQL
 * types, three indexes and one uniqueness constraint. The getters return shared static immutable
 * collections. The upgrade actions use the same column and table constants, so a column added to
 * COLUMNS for new installs also needs an upgrade action that adds it to existing databases.
 */
package com.amazon.avod.media.contentcache.db;

import com.amazon.avod.db.DBConstraint;
import com.amazon.avod.db.DBTable;
import com.amazon.avod.db.UniquenessConstraint;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

/**
 * This implements a DBTable, and is accessed by the database to understand the schema of a table.
 * This is where you update schema columns or constraints.
 */
class CachedContentTable implements DBTable {

    public static final String TABLE_NAME = "cached_content_table";

    /**
     * Some constant names differ from the stored column name: ENCODE_ID is encode_version,
     * LATEST_SOURCE is source, STATE is status and DOWNLOAD_TIME is download_time_seconds. Queries
     * should use the constants rather than the field names.
     */
    public static final class ColumnNames {
        public static final String TITLE_ID = "title_id";
        public static final String AUDIO_FORMAT = "audio_format";
        public static final String MEDIA_QUALITY = "media_quality";
        public static final String START_POSITION = "start_position";
        public static final String END_POSITION = "end_position";
        public static final String URL = "url";
        public static final String ENCODE_ID = "encode_version";
        public static final String SESSION_ID = "session_id";
        public static final String CDN = "cdn";
        public static final String FILESIZE_KB = "filesize_kb";
        public static final String LATEST_SOURCE = "source";
        public static final String PRIORITY = "priority";
        public static final String STATE = "status";
        public static final String IS_TRAILER = "is_trailer";
        public static final String TARGET_DURATION = "target_duration";
        public static final String RETRY_ATTEMPTS = "retry_attempts";
        public static final String INITIAL_SOURCE = "initial_source";
        public static final String IS_LICENSABLE = "is_licensable";
        public static final String DOWNLOAD_TIME = "download_time_seconds";
        public static final String AUDIO_TRACK_IDS = "audio_track_ids";
        public static final String ALL_SOURCES = "all_sources";
        public static final String URLS_JSON = "urls_json";
        public static final String IS_DEFERRABLE = "is_deferrable";
        public static final String OFFLINE_KEYID = "offline_keyid";
        public static final String AUDIO_TRACK_METADATA_JSON = "audio_track_metadata_json";
        public static final String RETURNED_TITLE_RENDITION = "returned_title_rendition";
        public static final String CONTENT_TYPE = "content_type";
        public static final String FAILOVER_MAP = "failover_map";
        public static final String PLAYBACK_TOKEN = "playback_token";
    }

    /**
     * Index names are the keys of INDICES. STATUS_INDEX is named status_priority but covers only
     * the status column.
     */
    public static class IndexNames {
        public static final String TITLE_START_POS_INDEX = "index_title_id_start_position";
        public static final String PRIORITY_INDEX = "index_priority";
        public static final String STATUS_INDEX = "status_priority";
    }

    /**
     * Maps each column name to its SQL type and modifiers, kept in insertion order. _id is an
     * autoincrement integer primary key and has no constant in ColumnNames.
     */
    private static final ImmutableMap<String, String> COLUMNS = ImmutableMap.<String, String>builder()
            .put("_id", "INTEGER primary key autoincrement")
            .put(ColumnNames.TITLE_ID, "TEXT")
            .put(ColumnNames.AUDIO_FORMAT, "TEXT")
            .put(ColumnNames.MEDIA_QUALITY, "TEXT")
            .put(ColumnNames.START_POSITION, "INTEGER")
            .put(ColumnNames.END_POSITION, "INTEGER")
            .put(ColumnNames.URL, "TEXT")
            .put(ColumnNames.ENCODE_ID, "TEXT")
            .put(ColumnNames.SESSION_ID, "TEXT")
            .put(ColumnNames.CDN, "TEXT")
            .put(ColumnNames.PRIORITY, "INTEGER")
            .put(ColumnNames.LATEST_SOURCE, "TEXT")
            .put(ColumnNames.STATE, "TEXT")
            .put(ColumnNames.IS_TRAILER, "TEXT")
            .put(ColumnNames.TARGET_DURATION, "INTEGER")
            .put(ColumnNames.RETRY_ATTEMPTS, "INTEGER")
            .put(ColumnNames.FILESIZE_KB, "INTEGER")
            .put(ColumnNames.INITIAL_SOURCE, "TEXT")
            .put(ColumnNames.IS_LICENSABLE, "TEXT")
            .put(ColumnNames.DOWNLOAD_TIME, "INTEGER")
            .put(ColumnNames.AUDIO_TRACK_IDS, "STRING")
            .put(ColumnNames.ALL_SOURCES, "STRING")
            .put(ColumnNames.URLS_JSON, "TEXT")
            .put(ColumnNames.IS_DEFERRABLE, "TEXT")
            .put(ColumnNames.OFFLINE_KEYID, "TEXT")
            .put(ColumnNames.AUDIO_TRACK_METADATA_JSON, "TEXT")
            .put(ColumnNames.RETURNED_TITLE_RENDITION, "TEXT")
            .put(ColumnNames.CONTENT_TYPE, "TEXT")
            .put(ColumnNames.FAILOVER_MAP, "TEXT")
            .put(ColumnNames.PLAYBACK_TOKEN, "TEXT")
            .build();

    /**
     * Maps each index name to its parenthesised column list. For example, TITLE_START_POS_INDEX
     * becomes (title_id, start_position), which serves lookups by title and then by position.
     */
    private static final ImmutableMap<String, String> INDICES = ImmutableMap.<String, String>builder()
            .put(IndexNames.TITLE_START_POS_INDEX, String.format("(%s, %s)", ColumnNames.TITLE_ID, ColumnNames.START_POSITION))
            .put(IndexNames.PRIORITY_INDEX, String.format("(%s)", ColumnNames.PRIORITY))
            .put(IndexNames.STATUS_INDEX, String.format("(%s)", ColumnNames.STATE))
            .build();

    /**
     * Rows are unique on the combination of title, trailer flag, start position and audio track
     * ids. With the REPLACE conflict action, inserting a row that matches an existing one on all
     * four columns replaces the old row. The same title at the same start position can still have
     * separate rows for different audio track sets.
     */
    private static final DBConstraint SECONDARY_KEY_CONSTRAINT = new UniquenessConstraint(
            ImmutableList.of(ColumnNames.TITLE_ID, ColumnNames.IS_TRAILER, ColumnNames.START_POSITION, ColumnNames.AUDIO_TRACK_IDS),
            "REPLACE" //As we replace old rows, we shouldn't have to worry about any collision
    );

    /**
     * The single constraint handed out by getConstraints.
     */
    private static final ImmutableList<DBConstraint> CONSTRAINTS = ImmutableList.of(SECONDARY_KEY_CONSTRAINT);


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

    /**
     * The upgrade actions also use TABLE_NAME to address the table, so renaming it changes which
     * table they alter.
     */
    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public String getCleanUpWhereClause() {
        // No manual cleaning is done in this table
        return null;
    }
}
