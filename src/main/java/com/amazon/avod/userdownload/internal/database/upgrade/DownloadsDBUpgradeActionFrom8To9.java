package com.amazon.avod.userdownload.internal.database.upgrade;

import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.db.util.DBSchemaUtils;
import com.amazon.avod.upgrade.UpgradeAction;
import com.amazon.avod.userdownload.internal.database.DownloadsTable;
import com.amazon.avod.util.DLog;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * Downloads database 8 to 9: drops owning_app_uid, which owning_app_package_name replaced. SQLite
 * can't drop a column, so the download table is rebuilt with the version 9 columns and its rows
 * copied over.
 */
public class DownloadsDBUpgradeActionFrom8To9 implements UpgradeAction<SQLiteDatabase> {
    private static final String OLD_TABLE_NAME = DownloadsTable.TABLE_NAME + "_v8";

    @Override
    public void applyUpgrade(final SQLiteDatabase database) {
        final ImmutableMap<String, String> columns = DownloadsTable.getColumnsForVersion(9);
        final String columnList = Joiner.on(", ").join(columns.keySet());

        database.execSQL(String.format("ALTER TABLE %s RENAME TO %s;", DownloadsTable.TABLE_NAME, OLD_TABLE_NAME));
        database.execSQL(DBSchemaUtils.createTableStatement(DownloadsTable.TABLE_NAME, columns,
                DownloadsTable.getConstraintsForVersion(9)));
        database.execSQL(String.format("INSERT INTO %1$s (%2$s) SELECT %2$s FROM %3$s;",
                DownloadsTable.TABLE_NAME, columnList, OLD_TABLE_NAME));
        // Dropping the old table drops its index too, so the index is made again afterwards.
        database.execSQL(String.format("DROP TABLE %s;", OLD_TABLE_NAME));
        for (final Map.Entry<String, String> index : DownloadsTable.getIndexesForVersion(9).entrySet()) {
            database.execSQL(DBSchemaUtils.createIndexStatement(DownloadsTable.TABLE_NAME, index.getKey(), index.getValue()));
        }
        DLog.logf("DWNLD DB rebuilt %s with columns %s", DownloadsTable.TABLE_NAME, columnList);
    }

    @Override
    public String toString() {
        return String.format("%s : Dropping column owning_app_uid", getClass().getSimpleName());
    }
}
