package com.amazon.avod.userdownload.internal.database.upgrade;

import com.amazon.avod.userdownload.internal.database.DownloadsTable;

/**
 * Downloads database 2 to 3: adds owning_app_specific_id, the id an owning app gives its download.
 */
public class DownloadsDBUpgradeActionFrom2To3 extends DownloadsDBAddColumnsAction {
    public DownloadsDBUpgradeActionFrom2To3() {
        super(DownloadsTable.TABLE_NAME, columnsOf(DownloadsTable.getColumnsForVersion(3),
                DownloadsTable.ColumnNames.OWNING_APP_SPECIFIC_ID));
    }
}
