package com.amazon.avod.userdownload.internal.database.upgrade;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.db.util.DBSchemaUtils;
import com.amazon.avod.upgrade.UpgradeAction;
import com.amazon.avod.util.DLog;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * An upgrade step of the downloads database that adds columns to one table, then lets the step
 * fill them in {@link #afterColumnsAdded}. A column that already exists is logged and skipped, so
 * the rest of the step still runs.
 */
abstract class DownloadsDBAddColumnsAction implements UpgradeAction<SQLiteDatabase> {
    private final String mTableName;
    private final ImmutableMap<String, String> mColumns;

    /**
     * @param columns column names mapped to their type declarations. A not-null column needs a
     *                DEFAULT here, since SQLite can't add it to existing rows otherwise.
     */
    DownloadsDBAddColumnsAction(@Nonnull final String tableName, @Nonnull final ImmutableMap<String, String> columns) {
        mTableName = Preconditions.checkNotNull(tableName, "tableName");
        mColumns = Preconditions.checkNotNull(columns, "columns");
    }

    @Override
    public void applyUpgrade(final SQLiteDatabase database) {
        for (final Map.Entry<String, String> column : mColumns.entrySet()) {
            final String statement = DBSchemaUtils.addColumnStatement(mTableName, column.getKey(), column.getValue());
            DLog.logf("Executing SQL statement: %s", statement);
            try {
                database.execSQL(statement);
            } catch (final SQLException e) {
                DLog.exceptionf(e, "%s: could not add column %s", getClass().getSimpleName(), column.getKey());
            }
        }
        afterColumnsAdded(database);
    }

    /**
     * Fills the new columns of existing rows; nothing by default.
     */
    void afterColumnsAdded(@Nonnull final SQLiteDatabase database) {
    }

    /**
     * @return the type declaration with a default for rows that exist already, e.g.
     * "INTEGER not null" and "0" give "INTEGER not null DEFAULT 0".
     */
    @Nonnull
    static String withDefault(@Nonnull final String type, @Nonnull final String defaultValue) {
        return String.format("%s DEFAULT %s", type, defaultValue);
    }

    /**
     * @return the named columns with the types the table's schema at the new version gives them.
     */
    @Nonnull
    static ImmutableMap<String, String> columnsOf(@Nonnull final ImmutableMap<String, String> schema,
                                                  @Nonnull final String... columnNames) {
        final ImmutableMap.Builder<String, String> columns = ImmutableMap.builder();
        for (final String columnName : columnNames) {
            columns.put(columnName, Preconditions.checkNotNull(schema.get(columnName), columnName));
        }
        return columns.build();
    }

    @Override
    public String toString() {
        return String.format("%s : Adding columns %s to %s", getClass().getSimpleName(),
                Joiner.on(",").join(mColumns.keySet()), mTableName);
    }
}
