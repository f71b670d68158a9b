package com.amazon.avod.userdownload.internal.database;

import com.amazon.avod.db.DBConstraint;
import com.amazon.avod.db.DBTable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

/**
 * Schema of the "title" table, one row per downloaded title keyed by asin; TitleOffersTable's
 * foreign key points here. An episode names its season through season_offer_asin, a movie stores
 * NULL there. The instance getters return the version 24 schema.
 */
public class TitleMetadataTable implements DBTable {
    public static final String TABLE_NAME = "title";

    private static final ImmutableMap<String, String> COLUMNS = getColumnsForVersion(24);
    private static final ImmutableMap<String, String> INDICES = ImmutableMap.of();
    private static final ImmutableList<DBConstraint> CONSTRAINTS = ImmutableList.of();

    /**
     * Fifteen base columns at every version; has_captions from version 4, amr_rating and
     * credits_start_time from 14, image_url_16x9 from 17 (with the season's 16x9 image), 19 in all.
     */
    public static ImmutableMap<String, String> getColumnsForVersion(final int databaseVersion) {
        final ImmutableMap.Builder<String, String> builder = new ImmutableMap.Builder<String, String>()
                .put(ColumnNames.ASIN, "TEXT PRIMARY KEY")
                .put(ColumnNames.TITLE, "TEXT not null")
                .put(ColumnNames.SYNOPSIS, "TEXT")
                .put(ColumnNames.CONTENT_TYPE, "TEXT not null")
                .put(ColumnNames.IMAGE_URL, "TEXT")
                .put(ColumnNames.HERO_IMAGE_URL, "TEXT")
                .put(ColumnNames.RELEASE_DATE, "INTEGER")
                .put(ColumnNames.RUNTIME, "INTEGER")
                .put(ColumnNames.MPAA_RATING, "TEXT")
                .put(ColumnNames.AMAZON_RATING, "INTEGER")
                .put(ColumnNames.AMAZON_RATING_COUNT, "INTEGER")
                .put(ColumnNames.EPISODE_NUMBER, "INTEGER")
                .put(ColumnNames.DIRECTORS, "TEXT")
                .put(ColumnNames.IS_ADULT_CONTENT, "INTEGER not null DEFAULT 0")
                .put(ColumnNames.SEASON_OFFER_ASIN, "TEXT");
        if (databaseVersion >= 4) {
            builder.put(ColumnNames.HAS_CAPTIONS, "INTEGER not null DEFAULT 0");
        }
        if (databaseVersion >= 14) {
            builder.put(ColumnNames.AMAZON_MATURITY_RATING, "TEXT");
            builder.put(ColumnNames.CREDITS_START_TIME, "INTEGER");
        }
        if (databaseVersion >= 17) {
            builder.put(ColumnNames.IMAGE_URL_16x9, "TEXT");
        }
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

    public static class ColumnNames extends ColumnNames_V17 {}

    // Current version of Column Names; Add Column Names here and update ColumnNames to extend it
    private static class ColumnNames_V17 extends ColumnNames_V14 {
        public static final String IMAGE_URL_16x9 = "image_url_16x9";
    }

    // Snapshot of Column Names at V14
    private static class ColumnNames_V14 extends ColumnNames_V4 {
        public static final String AMAZON_MATURITY_RATING = "amr_rating";
        public static final String CREDITS_START_TIME = "credits_start_time";
    }

    // Snapshot of Column Names at V4
    private static class ColumnNames_V4 extends ColumnNames_V1 {
        public static final String HAS_CAPTIONS = "has_captions";
    }

    // Snapshot of Column Names at V1
    private static class ColumnNames_V1 {
        public static final String ASIN = "asin";
        public static final String TITLE = "title";
        public static final String SYNOPSIS = "synopsis";
        public static final String CONTENT_TYPE = "contenttype";
        public static final String IMAGE_URL = "image_url";
        public static final String HERO_IMAGE_URL = "hero_image_url";
        /** Release date in epoch microseconds */
        public static final String RELEASE_DATE = "release_date";
        public static final String RUNTIME = "runtime";
        public static final String MPAA_RATING = "mpaa_rating";
        public static final String AMAZON_RATING = "amazon_rating";
        public static final String AMAZON_RATING_COUNT = "amazon_rating_count";
        public static final String EPISODE_NUMBER = "episode_number";
        /** Directors joined into one string */
        public static final String DIRECTORS = "directors";
        public static final String IS_ADULT_CONTENT = "is_adult_content";
        /** The season this episode belongs to; NULL for a movie */
        public static final String SEASON_OFFER_ASIN = "season_offer_asin";
    }
}
