package com.amazon.avod.media.contentcache.db;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.db.util.DBSchemaUtils;
import com.amazon.avod.upgrade.UpgradeAction;
import com.amazon.avod.util.DLog;

import javax.annotation.Nonnull;

/**
 * An upgrade step of the cached content database that adds one column of
 * {@link CachedContentTable} (with the type the table declares for it). A failure, such as a
 * column that is already there, is logged and does not stop the upgrade.
 */
abstract class CachedContentDatabaseAddColumnAction implements UpgradeAction<SQLiteDatabase> {
    private final String mColumn;
    private final String mColumnType;

    CachedContentDatabaseAddColumnAction(@Nonnull final String column, @Nonnull final String columnType) {
        mColumn = column;
        mColumnType = columnType;
    }

    @Override
    public void applyUpgrade(final SQLiteDatabase database) {
        try {
            final String statement = DBSchemaUtils.addColumnStatement(CachedContentTable.TABLE_NAME, mColumn, mColumnType);
            DLog.logf("Executing SQL statement: %s", statement);
            database.execSQL(statement);
        } catch (final SQLException e) {
            DLog.exceptionf(e, toString());
        }
    }

    @Override
    public String toString() {
        return String.format("%s : Adding column %s", getClass().getSimpleName(), mColumn);
    }
}
