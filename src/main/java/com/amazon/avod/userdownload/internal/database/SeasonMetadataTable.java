/*
 * Describes the season table's schema through DBTable: season metadata keyed by season_asin, with
 * a required series_offer_asin that links each season to the series_offer table. The column set is
 * fixed apart from one image column added at version 17. The index and the single foreign key do
 * not vary with version. The static fields cache the version 24 results for the instance getters.
 */
package com.amazon.avod.userdownload.internal.database;

import com.amazon.avod.db.DBConstraint;
import com.amazon.avod.db.DBTable;
import com.amazon.avod.db.ForeignKeyConstraint;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

public class SeasonMetadataTable implements DBTable {
    public static final String TABLE_NAME = "season";
    
    private static final ImmutableMap<String, String> COLUMNS = getColumnsForVersion(24);
    private static final ImmutableMap<String, String> INDICES = getIndexesForVersion(24);
    /**
     * Must stay above CONSTRAINTS, because static initializers run in textual order and
     * getConstraintsForVersion reads this field; declared later, it would still be null there and
     * the list builder would throw. It points series_offer_asin at SeriesOffersTable's table,
     * whose primary key column carries the same name.
     */
    private static final DBConstraint SERIES_ASIN_FOREIGN_KEY = new ForeignKeyConstraint(
            ColumnNames.SERIES_OFFER_ASIN, SeriesOffersTable.TABLE_NAME);
    private static final ImmutableList<DBConstraint> CONSTRAINTS = getConstraintsForVersion(24);
    
    /**
     * Seven base columns for every version; versions 17 and above also get the 16x9 image URL,
     * giving 8.
     */
    public static ImmutableMap<String, String> getColumnsForVersion(final int databaseVersion) {
        final ImmutableMap.Builder<String, String> builder = new ImmutableMap.Builder<String, String>()
                .put(ColumnNames.SEASON_ASIN, "TEXT PRIMARY KEY")
                .put(ColumnNames.SEASON_TITLE, "TEXT not null")
                .put(ColumnNames.SEASON_NUMBER, "INTEGER not null")
                .put(ColumnNames.SEASON_SYNOPSIS, "TEXT not null")
                .put(ColumnNames.SEASON_IMAGE_URL, "TEXT")
                .put(ColumnNames.SEASON_HERO_IMAGE_URL, "TEXT")
                .put(ColumnNames.SERIES_OFFER_ASIN, "TEXT not null");
        
        if (databaseVersion >= 17) {
            builder.put(ColumnNames.SEASON_IMAGE_URL_16x9, "TEXT");
        }
        return builder.build();
    }
    
    /**
     * The argument is ignored: every version gets the index "series_asin_index" defined as
     * "(series_offer_asin)".
     */
    public static ImmutableMap<String, String> getIndexesForVersion(final int databaseVersion) {
        final ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
        builder.put(IndexNames.SERIES_ASIN, String.format("(%s)", ColumnNames.SERIES_OFFER_ASIN));
        return builder.build();
    }
    
    /**
     * The argument is ignored; the result is always a single-element list holding the series
     * foreign key.
     */
    public static ImmutableList<DBConstraint> getConstraintsForVersion(final int databaseVersion) {
        final ImmutableList.Builder<DBConstraint> builder = ImmutableList.builder();
        builder.add(SERIES_ASIN_FOREIGN_KEY);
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
     * Public here, unlike the private index-name classes in the download and drm tables.
     */
    public static class IndexNames {
        public static final String SERIES_ASIN = "series_asin_index";
    }

    /**
     * Public alias for the newest snapshot; code outside this file uses it, since the snapshot
     * classes are private.
     */
    public static class ColumnNames extends ColumnNames_V17 {}

    // Current version of Column Names; Add Column Names here and update ColumnNames to extend it
    private static class ColumnNames_V17 extends ColumnNames_V1 {
        public static final String SEASON_IMAGE_URL_16x9 = "season_image_url_16x9";
    }
    
    // Snapshot of Column Names at V1
    private static class ColumnNames_V1 {
        /** Season asin */
        public static final String SEASON_ASIN = "season_asin";

        /** Season title */
        public static final String SEASON_TITLE = "season_title";

        /** The season number */
        public static final String SEASON_NUMBER = "season_number";

        /** Season synopsis */
        public static final String SEASON_SYNOPSIS = "season_synopsis";

        /** Season image url */
        public static final String SEASON_IMAGE_URL = "season_image_url";

        /** The season's hero image */
        public static final String SEASON_HERO_IMAGE_URL = "season_hero_image_url";

        /** The series offer asin this season belongs to */
        public static final String SERIES_OFFER_ASIN = "series_offer_asin";
    }
}
