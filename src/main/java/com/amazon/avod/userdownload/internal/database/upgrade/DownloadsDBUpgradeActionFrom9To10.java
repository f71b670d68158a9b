package com.amazon.avod.userdownload.internal.database.upgrade;

import com.amazon.avod.userdownload.internal.database.DrmTable;

/**
 * Downloads database 9 to 10: adds the DRM scheme of a licence.
 */
public class DownloadsDBUpgradeActionFrom9To10 extends DownloadsDBAddColumnsAction {
    public DownloadsDBUpgradeActionFrom9To10() {
        super(DrmTable.TABLE_NAME, columnsOf(DrmTable.getColumnsForVersion(10),
                DrmTable.ColumnNames.DRM_SCHEME));
    }
}
