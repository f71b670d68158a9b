/*
 * Adds six columns to the downloads table in one action. The four duration columns get a default
 * of 0 through durationType, while the two timestamp columns are copied from the version 6 column
 * map as they stand, with no default added.
 */
package com.amazon.avod.userdownload.internal.database.upgrade;

import com.amazon.avod.userdownload.internal.database.DownloadsTable;
import com.amazon.avod.userdownload.internal.database.DownloadsTable.ColumnNames;
import com.google.common.collect.ImmutableMap;

/**
 * Downloads database 5 to 6: adds the time-to-download durations (0 for existing rows) and their
 * timestamps (NULL).
 */
public class DownloadsDBUpgradeActionFrom5To6 extends DownloadsDBAddColumnsAction {
    public DownloadsDBUpgradeActionFrom5To6() {
        super(DownloadsTable.TABLE_NAME, new ImmutableMap.Builder<String, String>()
                .put(ColumnNames.EXECUTION_ACTIVE_DURATION_MS, durationType(ColumnNames.EXECUTION_ACTIVE_DURATION_MS))
                .put(ColumnNames.EXECUTION_INACTIVE_DURATION_MS, durationType(ColumnNames.EXECUTION_INACTIVE_DURATION_MS))
                .put(ColumnNames.EXECUTION_DISABLED_DURATION_MS, durationType(ColumnNames.EXECUTION_DISABLED_DURATION_MS))
                .put(ColumnNames.QUEUED_DURATION_MS, durationType(ColumnNames.QUEUED_DURATION_MS))
                .putAll(columnsOf(DownloadsTable.getColumnsForVersion(6),
                        ColumnNames.EXECUTION_TIMESTAMP_MS, ColumnNames.QUEUED_TIMESTAMP_MS))
                .build());
    }

    /**
     * Only the default is added here; the SQL type itself is looked up by name in the version 6
     * map, so a type T becomes withDefault(T, "0").
     */
    private static String durationType(final String columnName) {
        return withDefault(DownloadsTable.getColumnsForVersion(6).get(columnName), "0");
    }
}
