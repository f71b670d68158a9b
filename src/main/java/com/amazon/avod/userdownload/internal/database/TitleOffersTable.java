package com.amazon.avod.userdownload.internal.database;

import com.amazon.avod.db.DBConstraint;
import com.amazon.avod.db.DBTable;
import com.amazon.avod.db.ForeignKeyConstraint;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

/**
 * Schema of the "title_offer" table. Each offer row points to a title row through asin; the
 * download table's offer_asin points to an offer row here.
 */
public class TitleOffersTable implements DBTable {
    public static final String TABLE_NAME = "title_offer";

    /**
     * Declared before CONSTRAINTS so that it is set when getConstraintsForVersion runs.
     */
    private static final DBConstraint ASIN_FOREIGN_KEY = new ForeignKeyConstraint(
            ColumnNames.ASIN, TitleMetadataTable.TABLE_NAME);

    private static final ImmutableMap<String, String> COLUMNS = getColumnsForVersion(24);
    private static final ImmutableMap<String, String> INDICES = getIndexesForVersion(24);
    private static final ImmutableList<DBConstraint> CONSTRAINTS = getConstraintsForVersion(24);

    /**
     * The same four columns at every version.
     */
    public static ImmutableMap<String, String> getColumnsForVersion(final int databaseVersion) {
        return new ImmutableMap.Builder<String, String>()
                .put(ColumnNames.OFFER_ASIN, "TEXT PRIMARY KEY")
                .put(ColumnNames.ASIN, "TEXT not null")
                .put(ColumnNames.OFFER_TYPE, "TEXT not null")
                .put(ColumnNames.OFFER_FORMAT, "TEXT not null")
                .build();
    }

    public static ImmutableMap<String, String> getIndexesForVersion(final int databaseVersion) {
        // Value "(asin)".
        return ImmutableMap.of(IndexNames.ASIN_INDEX, String.format("(%s)", ColumnNames.ASIN));
    }

    public static ImmutableList<DBConstraint> getConstraintsForVersion(final int databaseVersion) {
        return ImmutableList.of(ASIN_FOREIGN_KEY);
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
        public static final String ASIN_INDEX = "title_asin_index";
    }

    /** Defines the columns in TitleOffersTable.TABLE_NAME */
    public static class ColumnNames {
        /** The store offer asin */
        public static final String OFFER_ASIN = "offer_asin";
        /** The title asin this offer belongs to */
        public static final String ASIN = "asin";
        /** The offer type */
        public static final String OFFER_TYPE = "offer_type";
        /** The format type */
        public static final String OFFER_FORMAT = "offer_format";
    }
}
