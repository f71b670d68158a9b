/*
 * Adds the has-captions column to the title metadata table, not the downloads table, taking its
 * SQL type from the version 4 column map.
 */
package com.amazon.avod.userdownload.internal.database.upgrade;

import com.amazon.avod.userdownload.internal.database.TitleMetadataTable;

/**
 * Downloads database 3 to 4: adds whether a title has captions.
 */
public class DownloadsDBUpgradeActionFrom3To4 extends DownloadsDBAddColumnsAction {
    public DownloadsDBUpgradeActionFrom3To4() {
        super(TitleMetadataTable.TABLE_NAME, columnsOf(TitleMetadataTable.getColumnsForVersion(4),
                TitleMetadataTable.ColumnNames.HAS_CAPTIONS));
    }
}
