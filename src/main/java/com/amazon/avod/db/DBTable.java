package com.amazon.avod.db;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

/**
 * Describes one table of an {@link ADatabaseInstance}: its name, columns, indexes and constraints,
 * from which {@link DBOpenHelper} creates it.
 */
public interface DBTable {
    /**
     * @return The name of the table.
     */
    String getTableName();

    /**
     * @return Column names mapped to their type declarations, in column order.
     */
    ImmutableMap<String, String> getColumns();

    /**
     * @return Index names mapped to the parenthesised list of indexed columns, e.g. "(a, b)".
     */
    ImmutableMap<String, String> getIndexes();

    /**
     * @return Table constraints appended after the columns of the CREATE TABLE statement.
     */
    ImmutableList<DBConstraint> getConstraints();

    /**
     * @return The WHERE clause selecting the rows removed on clean up; null removes all rows.
     */
    String getCleanUpWhereClause();
}
