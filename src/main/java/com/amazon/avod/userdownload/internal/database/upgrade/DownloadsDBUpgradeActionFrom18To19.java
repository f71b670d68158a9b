package com.amazon.avod.userdownload.internal.database.upgrade;

import com.amazon.avod.userdownload.internal.database.DrmTable;

/**
 * Downloads database 18 to 19: adds the error code of a licence.
 */
public class DownloadsDBUpgradeActionFrom18To19 extends DownloadsDBAddColumnsAction {
    public DownloadsDBUpgradeActionFrom18To19() {
        super(DrmTable.TABLE_NAME, columnsOf(DrmTable.getColumnsForVersion(19),
                DrmTable.ColumnNames.ERROR_CODE));
    }
}
