package com.amazon.avod.media.contentcache.db;

/**
 * Version 9 of the cached content database adds the all_sources column.
 */
class CachedContentDatabaseUpgradeActionFrom8To9 extends CachedContentDatabaseAddColumnAction {
    CachedContentDatabaseUpgradeActionFrom8To9() {
        super(CachedContentTable.ColumnNames.ALL_SOURCES, "STRING");
    }
}
