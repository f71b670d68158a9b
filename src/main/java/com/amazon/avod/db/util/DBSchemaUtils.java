package com.amazon.avod.db.util;

import com.amazon.avod.db.DBConstraint;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Builds the schema statements (CREATE TABLE, CREATE INDEX, ALTER TABLE ADD COLUMN) of the
 * SQLite databases.
 */
public final class DBSchemaUtils {
    private DBSchemaUtils() {
    }

    /**
     * @param columns column names mapped to their type declarations, in column order
     * @param constraints table constraints, written after the columns
     * @return e.g. "CREATE TABLE IF NOT EXISTS t (_id INTEGER PRIMARY KEY, a STRING, UNIQUE (a) ON CONFLICT REPLACE);"
     */
    @Nonnull
    public static String createTableStatement(@Nonnull final String tableName, @Nonnull final Map<String, String> columns,
            @Nonnull final List<? extends DBConstraint> constraints) {
        Preconditions.checkNotNull(tableName, "tableName");
        Preconditions.checkArgument(!columns.isEmpty(), "table %s has no columns", tableName);

        final StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(tableName).append(" (");
        boolean first = true;
        for (final Map.Entry<String, String> column : columns.entrySet()) {
            if (!first) {
                sql.append(", ");
            }
            first = false;
            sql.append(column.getKey()).append(' ').append(column.getValue());
        }
        for (final DBConstraint constraint : constraints) {
            sql.append(", ").append(constraint.toSql());
        }
        return sql.append(");").toString();
    }

    /**
     * @param indexedColumns the parenthesised column list, e.g. "(a, b)"
     * @return e.g. "CREATE INDEX IF NOT EXISTS name ON t (a, b);"
     */
    @Nonnull
    public static String createIndexStatement(@Nonnull final String tableName, @Nonnull final String indexName,
            @Nonnull final String indexedColumns) {
        return String.format("CREATE INDEX IF NOT EXISTS %s ON %s %s;", indexName, tableName, indexedColumns);
    }

    /**
     * @return e.g. "ALTER TABLE t ADD COLUMN c TEXT;"
     */
    @Nonnull
    public static String addColumnStatement(@Nonnull final String tableName, @Nonnull final String columnName,
            @Nonnull final String columnType) {
        return String.format("ALTER TABLE %s ADD COLUMN %s %s;", tableName, columnName, columnType);
    }
}
