package com.amazon.avod.userdownload.internal.database.upgrade;

import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.userdownload.internal.database.DownloadsTable;
import com.amazon.avod.userdownload.internal.database.DownloadsTable.ColumnNames;

import javax.annotation.Nonnull;

/**
 * Downloads database 19 to 20: adds the furthest progress milestone a download has reached, which
 * for an existing row is the milestone it is at.
 */
public class DownloadsDBUpgradeActionFrom19To20 extends DownloadsDBAddColumnsAction {
    public DownloadsDBUpgradeActionFrom19To20() {
        super(DownloadsTable.TABLE_NAME, columnsOf(DownloadsTable.getColumnsForVersion(20), ColumnNames.FURTHEST_MILESTONE));
    }

    @Override
    void afterColumnsAdded(@Nonnull final SQLiteDatabase database) {
        database.execSQL(String.format("UPDATE %s SET %s = %s", DownloadsTable.TABLE_NAME,
                ColumnNames.FURTHEST_MILESTONE, ColumnNames.PROGRESS_MILESTONE));
    }
}
