/*
 * Adds the is_trailer column as TEXT and the target_duration column as INTEGER when the database
 * moves from version 1 to 2. The map pairs each column name with its SQL type, and applyUpgrade
 * turns each entry into an add-column statement through DBSchemaUtils and executes it.
 */
package com.amazon.avod.media.contentcache.db;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.db.util.DBSchemaUtils;
import com.amazon.avod.upgrade.UpgradeAction;
import com.amazon.avod.util.DLog;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * UpgradeAction to add the is_trailer and target_duration columns, which are columns added in
 * db version 2
 */
class CachedContentDatabaseUpgradeActionFrom1To2 implements UpgradeAction<SQLiteDatabase> {

    /**
     * ImmutableMap keeps insertion order, so is_trailer is added before target_duration.
     */
    private static final Map<String, String> NEW_COLUMNS =
            new ImmutableMap.Builder<String, String>()
                    .put(CachedContentTable.ColumnNames.IS_TRAILER, "TEXT")
                    .put(CachedContentTable.ColumnNames.TARGET_DURATION, "INTEGER")
                    .build();

    @Override
    public void applyUpgrade(final SQLiteDatabase database) {
        // One try wraps the whole loop, so a SQLException on the first column skips the second.
        // The error is logged with toString() and not rethrown, so the method returns normally.
        try {
            for (Map.Entry<String, String> entry: NEW_COLUMNS.entrySet()) {

                final String statement = DBSchemaUtils.addColumnStatement(
                        CachedContentTable.TABLE_NAME, entry.getKey(), entry.getValue());
                DLog.logf("Executing SQL statement: %s", statement);
                database.execSQL(statement);
            }

        } catch (SQLException e) {
            DLog.exceptionf(e, toString());
        }
    }

    @Override
    public String toString() {
        final Joiner joiner = Joiner.on(",");
        // Yields e.g. "CachedContentDatabaseUpgradeActionFrom1To2 : Adding columns
        // is_trailer,target_duration".
        return String.format("%s : Adding columns %s", getClass().getSimpleName(),
                joiner.join(NEW_COLUMNS.keySet()));
    }
}
