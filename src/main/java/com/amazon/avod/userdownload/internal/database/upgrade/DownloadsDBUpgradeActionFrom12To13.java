package com.amazon.avod.userdownload.internal.database.upgrade;

import com.amazon.avod.userdownload.internal.database.DownloadsTable;

/**
 * Downloads database 12 to 13: adds the audio track metadata of a download.
 */
public class DownloadsDBUpgradeActionFrom12To13 extends DownloadsDBAddColumnsAction {
    public DownloadsDBUpgradeActionFrom12To13() {
        super(DownloadsTable.TABLE_NAME, columnsOf(DownloadsTable.getColumnsForVersion(13),
                DownloadsTable.ColumnNames.AUDIO_TRACK_METADATA_JSON));
    }
}
