/*
 * Declares a SQLite database for ADatabaseInstance, with its file name, schema version 1 and
 * user-private scope, and registers the one table it holds. The table is a private DBTable whose
 * schema sits in static immutable maps. Its getters hand those maps out, and per DBTable,
 * DBOpenHelper creates the table and its indexes from them. The table declares no constraints and
 * a null clean-up clause.
 */
package com.amazon.avod.db;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

/**
 * The user activity history database: one table of the titles the user watched or looked at, a
 * row per title and profile, read and written by the history package.
 */
public class DBUserActivityHistory extends ADatabaseInstance {
    public static final String DATABASE_NAME = "useractivityhistory.db";
    /**
     * DBUserActivityHistoryUpgradeManager holds no upgrade steps, so a schema change that raises
     * this number needs a matching step there.
     */
    public static final int DATABASE_VERSION = 1;

    public DBUserActivityHistory() {
        super(DATABASE_NAME, DATABASE_VERSION, Scope.USER_PRIVATE);
        // The table is registered in the constructor, so every instance describes the same single
        // table.
        addTable(new PlaybackHistoryTable());
    }

    private static final class PlaybackHistoryTable implements DBTable {
        private static final String TABLE_NAME = "playbackHistory";

        /**
         * ImmutableMap keeps insertion order, so the columns appear in the CREATE TABLE statement
         * in this order, with _id first. Apart from the primary key, asin is the only column
         * declared NOT NULL.
         */
        private static final ImmutableMap<String, String> COLUMNS = ImmutableMap.<String, String>builder()
                .put("_id", "INTEGER PRIMARY KEY")
                .put("asin", "TEXT NOT NULL")
                .put("title", "TEXT")
                .put("contenttype", "TEXT")
                .put("user_id", "TEXT")
                .put("profile_id", "TEXT")
                .put("lastAccessed", "INTEGER")
                .put("image_url", "TEXT")
                .put("hero_image_url", "TEXT")
                .put("last_played_frame_image_url", "TEXT")
                .put("season_asin", "TEXT")
                .put("seriestitle", "TEXT")
                .put("seasontitle", "TEXT")
                .put("season_hero_image_url", "TEXT")
                .put("related_asins", "TEXT")
                .put("supports_explore", "INTEGER")
                .put("is_adult_content", "INTEGER")
                .put("content_playable", "INTEGER")
                .put("show_in_launcher", "INTEGER")
                .put("runtime", "INTEGER")
                .put("watched_position", "INTEGER")
                .put("credits_start_time_millis", "INTEGER")
                .put("release_date", "INTEGER")
                .put("regulatoryrating", "TEXT")
                .put("seasonNumber", "INTEGER")
                .put("episodeNumber", "INTEGER")
                .put("ec_primary_text", "TEXT")
                .put("ec_secondary_text", "TEXT")
                .put("ec_continue_watching_text", "TEXT")
                .put("ec_start_watching_text", "TEXT")
                .put("ec_go_to_detail_text", "TEXT")
                .put("video_material_type", "TEXT")
                .put("next_up_title_id", "TEXT")
                .build();

        /**
         * The asin index covers the pair (asin, profile_id), so SQLite can use it for queries on
         * asin alone or on both columns. The second index is on lastAccessed alone.
         */
        private static final ImmutableMap<String, String> INDEXES = ImmutableMap.of(
                "asin", "(asin, profile_id)",
                "lastAccessed", "(lastAccessed)");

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
            return INDEXES;
        }

        @Override
        public ImmutableList<DBConstraint> getConstraints() {
            // No constraints are declared, so the schema itself does not make (asin, profile_id)
            // unique.
            return ImmutableList.of();
        }

        @Override
        public String getCleanUpWhereClause() {
            // Null, which DBTable defines as removing every row of the table on clean up.
            return null;
        }
    }
}
