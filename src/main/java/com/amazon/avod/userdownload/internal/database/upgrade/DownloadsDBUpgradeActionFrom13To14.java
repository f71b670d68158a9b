package com.amazon.avod.userdownload.internal.database.upgrade;

import com.amazon.avod.userdownload.internal.database.TitleMetadataTable;

/**
 * Downloads database 13 to 14: adds the maturity rating and credits start time of a title.
 */
public class DownloadsDBUpgradeActionFrom13To14 extends DownloadsDBAddColumnsAction {
    public DownloadsDBUpgradeActionFrom13To14() {
        super(TitleMetadataTable.TABLE_NAME, columnsOf(TitleMetadataTable.getColumnsForVersion(14),
                TitleMetadataTable.ColumnNames.AMAZON_MATURITY_RATING,
                TitleMetadataTable.ColumnNames.CREDITS_START_TIME));
    }
}
