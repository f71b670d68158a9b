package com.amazon.avod.userdownload.internal.database.upgrade;

import com.amazon.avod.userdownload.internal.database.DownloadsTable;

/**
 * Downloads database 23 to 24: adds the profile a download belongs to.
 */
public class DownloadsDBUpgradeActionFrom23To24 extends DownloadsDBAddColumnsAction {
    public DownloadsDBUpgradeActionFrom23To24() {
        super(DownloadsTable.TABLE_NAME, columnsOf(DownloadsTable.getColumnsForVersion(24),
                DownloadsTable.ColumnNames.PROFILE_ID));
    }
}
