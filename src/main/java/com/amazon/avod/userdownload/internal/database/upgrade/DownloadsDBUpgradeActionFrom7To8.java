package com.amazon.avod.userdownload.internal.database.upgrade;

import com.amazon.avod.userdownload.internal.database.DrmTable;

/**
 * Downloads database 7 to 8: adds the offline key id of a licence.
 */
public class DownloadsDBUpgradeActionFrom7To8 extends DownloadsDBAddColumnsAction {
    public DownloadsDBUpgradeActionFrom7To8() {
        super(DrmTable.TABLE_NAME, columnsOf(DrmTable.getColumnsForVersion(8),
                DrmTable.ColumnNames.OFFLINE_KEYID));
    }
}
