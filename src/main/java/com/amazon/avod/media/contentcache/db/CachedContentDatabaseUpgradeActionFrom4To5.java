package com.amazon.avod.media.contentcache.db;

/**
 * Version 5 of the cached content database adds the initial_source column.
 */
class CachedContentDatabaseUpgradeActionFrom4To5 extends CachedContentDatabaseAddColumnAction {
    CachedContentDatabaseUpgradeActionFrom4To5() {
        super(CachedContentTable.ColumnNames.INITIAL_SOURCE, "TEXT");
    }
}
