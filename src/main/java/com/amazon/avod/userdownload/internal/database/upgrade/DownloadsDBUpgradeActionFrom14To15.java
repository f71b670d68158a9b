package com.amazon.avod.userdownload.internal.database.upgrade;

import com.amazon.avod.userdownload.internal.database.DownloadsTable;

/**
 * Downloads database 14 to 15: adds the count of consecutive retries of a download.
 */
public class DownloadsDBUpgradeActionFrom14To15 extends DownloadsDBAddColumnsAction {
    public DownloadsDBUpgradeActionFrom14To15() {
        super(DownloadsTable.TABLE_NAME, columnsOf(DownloadsTable.getColumnsForVersion(15),
                DownloadsTable.ColumnNames.CURRENT_CONSECUTIVE_RETRY_ATTEMPT));
    }
}
