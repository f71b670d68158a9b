package com.amazon.avod.userdownload.internal.database.upgrade;

import com.amazon.avod.userdownload.internal.database.DownloadsTable;
import com.google.common.collect.ImmutableMap;

/**
 * Downloads database 1 to 2: adds the uid of the app that owns a download. Every download made
 * before version 2 was made by this app, so existing rows get this app's uid.
 */
public class DownloadsDBUpgradeActionFrom1To2 extends DownloadsDBAddColumnsAction {
    @SuppressWarnings("deprecation")
    public DownloadsDBUpgradeActionFrom1To2() {
        super(DownloadsTable.TABLE_NAME, ImmutableMap.of(DownloadsTable.ColumnNames.OWNING_APP_UID,
                withDefault(DownloadsTable.getColumnsForVersion(2).get(DownloadsTable.ColumnNames.OWNING_APP_UID),
                        String.valueOf(android.os.Process.myUid()))));
    }
}
