/*
 * Describes the season_offer table's schema through DBTable: four text columns keyed by the offer
 * asin, an index on the season asin, and a foreign key from that column to the season table. The
 * version-taking builders ignore their argument, so every version produces the same column map,
 * index and constraint. The static fields cache these results for the instance getters.
 */
package com.amazon.avod.userdownload.internal.database;

import com.amazon.avod.db.DBConstraint;
import com.amazon.avod.db.DBTable;
import com.amazon.avod.db.ForeignKeyConstraint;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

public class SeasonOffersTable implements DBTable {
    public static final String TABLE_NAME = "season_offer";

    /**
     * Declared before CONSTRAINTS because getConstraintsForVersion reads it during static
     * initialization, and adding a null to the list builder would throw. It points season_asin at
     * SeasonMetadataTable's table, whose primary key is also season_asin.
     */
    private static final DBConstraint ASIN_FOREIGN_KEY = new ForeignKeyConstraint(
            ColumnNames.ASIN, SeasonMetadataTable.TABLE_NAME); 
    
    private static ImmutableMap<String, String> COLUMNS = getColumnsForVersion(24);
    private static ImmutableMap<String, String> INDICES = getIndexesForVersion(24);
    private static final ImmutableList<DBConstraint> CONSTRAINTS = getConstraintsForVersion(24);

    /**
     * Every version yields the same four columns, with the offer asin as primary key and the other
     * three required.
     */
    public static ImmutableMap<String, String> getColumnsForVersion(final int databaseVersion) {
        return new ImmutableMap.Builder<String, String>()
                .put(ColumnNames.OFFER_ASIN, "TEXT PRIMARY KEY")
                .put(ColumnNames.ASIN, "TEXT not null")
                .put(ColumnNames.OFFER_TYPE, "TEXT not null")
                .put(ColumnNames.OFFER_FORMAT, "TEXT not null")
                .build();
    }
    
    /**
     * Every version gets the same index, "season_asin_index" on "(season_asin)".
     */
    public static ImmutableMap<String, String> getIndexesForVersion(final int databaseVersion) {
        final ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
        builder.put(IndexNames.ASIN_INDEX, String.format("(%s)", ColumnNames.ASIN));
        return builder.build();
    }
    
    public static ImmutableList<DBConstraint> getConstraintsForVersion(final int databaseVersion) {
        final ImmutableList.Builder<DBConstraint> builder = ImmutableList.builder();
        builder.add(ASIN_FOREIGN_KEY);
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

    public static class IndexNames {
        public static final String ASIN_INDEX = "season_asin_index";
    }

    /** Defines the columns in SeasonOffersTable.TABLE_NAME */
    public static class ColumnNames {
        /** The store offer asin */
        public static final String OFFER_ASIN = "season_offer_asin";
        /** The offer type */
        public static final String OFFER_TYPE = "offer_type";
        /** The format type */
        public static final String OFFER_FORMAT = "offer_format";
        /** The season asin */
        public static final String ASIN = "season_asin";
    }
}
