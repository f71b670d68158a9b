package com.amazon.avod.userdownload.internal.database.upgrade;

import com.amazon.avod.userdownload.internal.database.DownloadsTable;
import com.google.common.collect.ImmutableMap;

/**
 * Downloads database 4 to 5: adds the visibility of a download. Downloads made before version 5
 * were always shown, so existing rows get ALWAYS.
 */
public class DownloadsDBUpgradeActionFrom4To5 extends DownloadsDBAddColumnsAction {
    public DownloadsDBUpgradeActionFrom4To5() {
        super(DownloadsTable.TABLE_NAME, ImmutableMap.of(DownloadsTable.ColumnNames.VISIBILITY,
                withDefault(DownloadsTable.getColumnsForVersion(5).get(DownloadsTable.ColumnNames.VISIBILITY), "'ALWAYS'")));
    }
}
