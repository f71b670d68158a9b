package com.amazon.avod.media.contentcache.db;

/**
 * Version 3 of the cached content database adds the retry_attempts column.
 */
class CachedContentDatabaseUpgradeActionFrom2To3 extends CachedContentDatabaseAddColumnAction {
    CachedContentDatabaseUpgradeActionFrom2To3() {
        super(CachedContentTable.ColumnNames.RETRY_ATTEMPTS, "INTEGER");
    }
}
