package com.amazon.avod.userdownload.internal.database.upgrade;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.userdownload.internal.database.DownloadsTable;
import com.amazon.avod.userdownload.internal.database.DownloadsTable.ColumnNames;
import com.google.common.collect.ImmutableMap;

import javax.annotation.Nonnull;

/**
 * Downloads database 11 to 12: adds whether the completion of a download has been notified. A
 * download that had completed before version 12 counts as notified, so it is not announced again.
 */
public class DownloadsDBUpgradeActionFrom11To12 extends DownloadsDBAddColumnsAction {
    /** The persisted name of a completed download at version 12. */
    private static final String DOWNLOADED_STATE = "Downloaded";

    public DownloadsDBUpgradeActionFrom11To12() {
        super(DownloadsTable.TABLE_NAME, ImmutableMap.of(ColumnNames.HAS_NOTIFIED_COMPLETION,
                withDefault(DownloadsTable.getColumnsForVersion(12).get(ColumnNames.HAS_NOTIFIED_COMPLETION), "0")));
    }

    @Override
    void afterColumnsAdded(@Nonnull final SQLiteDatabase database) {
        final ContentValues notified = new ContentValues();
        notified.put(ColumnNames.HAS_NOTIFIED_COMPLETION, 1);
        database.update(DownloadsTable.TABLE_NAME, notified, ColumnNames.DOWNLOAD_STATE + "=?",
                new String[] {DOWNLOADED_STATE});
    }
}
