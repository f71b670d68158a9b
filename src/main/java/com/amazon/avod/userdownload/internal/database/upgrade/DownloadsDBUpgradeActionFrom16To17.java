/*
 * Adds the 16x9 image column to two tables in one step: the superclass adds it to the season
 * table, then its afterColumnsAdded hook runs a second add-columns action on the title table.
 */
package com.amazon.avod.userdownload.internal.database.upgrade;

import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.userdownload.internal.database.SeasonMetadataTable;
import com.amazon.avod.userdownload.internal.database.TitleMetadataTable;

import javax.annotation.Nonnull;

/**
 * Downloads database 16 to 17: adds the 16x9 image of a season, and of a title.
 */
public class DownloadsDBUpgradeActionFrom16To17 extends DownloadsDBAddColumnsAction {
    /**
     * Anonymous subclass because the base class is abstract; it keeps the empty afterColumnsAdded,
     * so nothing is filled in.
     */
    private final DownloadsDBAddColumnsAction mTitleImageAction = new DownloadsDBAddColumnsAction(TitleMetadataTable.TABLE_NAME,
            columnsOf(TitleMetadataTable.getColumnsForVersion(17), TitleMetadataTable.ColumnNames.IMAGE_URL_16x9)) { };

    public DownloadsDBUpgradeActionFrom16To17() {
        super(SeasonMetadataTable.TABLE_NAME, columnsOf(SeasonMetadataTable.getColumnsForVersion(17),
                SeasonMetadataTable.ColumnNames.SEASON_IMAGE_URL_16x9));
    }

    @Override
    void afterColumnsAdded(@Nonnull final SQLiteDatabase database) {
        // Runs after the season column, and an existing title column is only logged.
        mTitleImageAction.applyUpgrade(database);
    }
}
