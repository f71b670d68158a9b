/*
 * Adds eight counter columns to the downloads table in one step, taking each column's type from
 * the version 21 schema so the upgraded table matches a fresh one.
 */
package com.amazon.avod.userdownload.internal.database.upgrade;

import com.amazon.avod.userdownload.internal.database.DownloadsTable;

/**
 * Downloads database 20 to 21: adds the error counters of a download, 0 for existing rows.
 */
public class DownloadsDBUpgradeActionFrom20To21 extends DownloadsDBAddColumnsAction {
    public DownloadsDBUpgradeActionFrom20To21() {
        // columnsOf throws a NullPointerException naming any column missing from the version 21
        // schema, and no afterColumnsAdded override fills these columns, so existing rows get only
        // what their type declarations give.
        super(DownloadsTable.TABLE_NAME, columnsOf(DownloadsTable.getColumnsForVersion(21),
                DownloadsTable.ColumnNames.UNEXPECTED_ERROR_COUNT_SINCE_BASELINE,
                DownloadsTable.ColumnNames.BY_DESIGN_ERROR_COUNT_SINCE_BASELINE,
                DownloadsTable.ColumnNames.UNEXPECTED_ERROR_COUNT_SINCE_MILESTONE,
                DownloadsTable.ColumnNames.BY_DESIGN_ERROR_COUNT_SINCE_MILESTONE,
                DownloadsTable.ColumnNames.TIMES_AVAILABLE_WITHOUT_ERRORS,
                DownloadsTable.ColumnNames.TIMES_UNAVAILABLE_WITH_UNEXPECTED_ERRORS,
                DownloadsTable.ColumnNames.TIMES_UNAVAILABLE_WITH_UNEXPECTED_AND_BY_DESIGN_ERRORS,
                DownloadsTable.ColumnNames.TIMES_UNAVAILABLE_WITH_BY_DESIGN_ERRORS));
    }
}
