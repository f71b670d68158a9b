package com.amazon.avod.userdownload.internal.database.upgrade;

import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.db.util.DBSchemaUtils;
import com.amazon.avod.userdownload.internal.database.DownloadDisplayMessagesTable;
import com.amazon.avod.userdownload.internal.database.DrmTable;

import javax.annotation.Nonnull;

/**
 * Downloads database 21 to 22: adds the time a licence was last refreshed (0 for existing rows)
 * and creates the table of download display messages.
 */
public class DownloadsDBUpgradeActionFrom21To22 extends DownloadsDBAddColumnsAction {
    public DownloadsDBUpgradeActionFrom21To22() {
        super(DrmTable.TABLE_NAME, columnsOf(DrmTable.getColumnsForVersion(22), DrmTable.ColumnNames.LAST_REFRESH_TIME_SEC));
    }

    @Override
    void afterColumnsAdded(@Nonnull final SQLiteDatabase database) {
        database.execSQL(DBSchemaUtils.createTableStatement(DownloadDisplayMessagesTable.TABLE_NAME,
                DownloadDisplayMessagesTable.getColumnsForVersion(22),
                DownloadDisplayMessagesTable.getConstraintsForVersion(22)));
    }
}
