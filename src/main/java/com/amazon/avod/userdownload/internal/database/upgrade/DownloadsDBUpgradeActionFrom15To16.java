package com.amazon.avod.userdownload.internal.database.upgrade;

import com.amazon.avod.userdownload.internal.database.DownloadsTable;

/**
 * Downloads database 15 to 16: adds the store type of a download; existing rows get the empty string.
 */
public class DownloadsDBUpgradeActionFrom15To16 extends DownloadsDBAddColumnsAction {
    public DownloadsDBUpgradeActionFrom15To16() {
        super(DownloadsTable.TABLE_NAME, columnsOf(DownloadsTable.getColumnsForVersion(16),
                DownloadsTable.ColumnNames.DOWNLOAD_STORE_TYPE));
    }
}
