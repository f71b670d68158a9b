package com.amazon.avod.userdownload.internal.database.upgrade;

import com.amazon.avod.userdownload.internal.database.DownloadsTable;

/**
 * Downloads database 22 to 23: adds whether a download was queued automatically and whether it was fully watched, 0 for existing rows.
 */
public class DownloadsDBUpgradeActionFrom22To23 extends DownloadsDBAddColumnsAction {
    public DownloadsDBUpgradeActionFrom22To23() {
        super(DownloadsTable.TABLE_NAME, columnsOf(DownloadsTable.getColumnsForVersion(23),
                DownloadsTable.ColumnNames.IS_AUTO_DOWNLOAD,
                DownloadsTable.ColumnNames.IS_FULLY_WATCHED));
    }
}
