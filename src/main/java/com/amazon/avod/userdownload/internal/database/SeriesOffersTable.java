/*
 * Describes the series_offer table's schema through DBTable: four text columns keyed by
 * series_offer_asin, an index on series_asin, and a foreign key from series_asin to a table named
 * "series". Unlike the other tables it has no version-taking builders; its columns, index and
 * constraint are built directly into static fields and returned by the instance getters.
 * SeasonMetadataTable refers to this table by TABLE_NAME as the target of its own foreign key.
 */
package com.amazon.avod.userdownload.internal.database;

import com.amazon.avod.db.DBConstraint;
import com.amazon.avod.db.DBTable;
import com.amazon.avod.db.ForeignKeyConstraint;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

public class SeriesOffersTable implements DBTable {
    public static final String TABLE_NAME = "series_offer";

    private static ImmutableMap<String, String> COLUMNS =
        ImmutableMap.<String, String>builder()
                .put(ColumnNames.OFFER_ASIN, "TEXT PRIMARY KEY")
                .put(ColumnNames.ASIN, "TEXT not null")
                .put(ColumnNames.OFFER_TYPE, "TEXT not null")
                .put(ColumnNames.OFFER_FORMAT, "TEXT not null")
                .build();
    
    /**
     * Maps the index name to its parenthesized column list, yielding "series_asin_index" over
     * "(series_asin)".
     */
    private static ImmutableMap<String, String> INDICES = 
        ImmutableMap.of(
                IndexNames.ASIN_INDEX, String.format("(%s)", ColumnNames.ASIN));

    /**
     * Declared before CONSTRAINTS, which reads it in the next static initializer; placed after, it
     * would still be null there and ImmutableList.of would throw. The target table is given as the
     * literal "series".
     */
    private static final DBConstraint ASIN_FOREIGN_KEY = new ForeignKeyConstraint(
            ColumnNames.ASIN, "series");

    private static final ImmutableList<DBConstraint> CONSTRAINTS = ImmutableList.<DBConstraint>of(
            ASIN_FOREIGN_KEY);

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
        public static final String ASIN_INDEX = "series_asin_index";
    }

    /** Defines the columns in SeriesOffersTable.TABLE_NAME */
    public static class ColumnNames {
        /** The store offer asin */
        public static final String OFFER_ASIN = "series_offer_asin";
        /** The series asin to which this offer belongs */
        public static final String ASIN = "series_asin";
        /** The offer type */
        public static final String OFFER_TYPE = "offer_type";
        /** The format type */
        public static final String OFFER_FORMAT = "offer_format";
    }
}
