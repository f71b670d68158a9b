package com.amazon.avod.media.contentcache.db;

/**
 * Version 12 of the cached content database adds the offline_keyid column.
 */
class CachedContentDatabaseUpgradeActionFrom11To12 extends CachedContentDatabaseAddColumnAction {
    CachedContentDatabaseUpgradeActionFrom11To12() {
        super(CachedContentTable.ColumnNames.OFFLINE_KEYID, "TEXT");
    }
}
