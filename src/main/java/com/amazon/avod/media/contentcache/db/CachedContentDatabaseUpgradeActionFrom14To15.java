/*
 * Adds the content type and failover map columns to the cached content table, both as TEXT, when
 * the database moves from version 14 to 15. applyUpgrade builds one add-column statement per name
 * through DBSchemaUtils and executes it on the given database.
 */
package com.amazon.avod.media.contentcache.db;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.db.util.DBSchemaUtils;
import com.amazon.avod.upgrade.UpgradeAction;
import com.amazon.avod.util.DLog;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * The {@link UpgradeAction} to upgrade the {@link com.amazon.avod.media.contentcache.db.CachedContentDatabase} from version 14 to
 * version 15.
 *
 * Adding the content type and failover map columns
 */
public class CachedContentDatabaseUpgradeActionFrom14To15 implements UpgradeAction<SQLiteDatabase> {

    private static final List<String> NEW_COLUMNS = ImmutableList.of(
            CachedContentTable.ColumnNames.CONTENT_TYPE,
            CachedContentTable.ColumnNames.FAILOVER_MAP
    );

    @Override
    public void applyUpgrade(final SQLiteDatabase database) {
        for (final String column : NEW_COLUMNS) {
            try {
                final String statement = DBSchemaUtils.addColumnStatement(
                        CachedContentTable.TABLE_NAME,
                        column,
                        "TEXT");
                DLog.logf("Executing SQL statement: %s", statement);
                database.execSQL(statement);
            } catch(SQLException e) {
                DLog.exceptionf(e, "Adding new v15 column: %s", column);
            }
        }
    }

    @Override
    public String toString() {
        // Reads indexes 0 and 1 directly, so a third entry in NEW_COLUMNS would be left out of
        // this text.
        return getClass().getSimpleName() + ": adding columns:" +
                NEW_COLUMNS.get(0) + " AND " + NEW_COLUMNS.get(1);
    }
}
