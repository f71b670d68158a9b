package com.amazon.avod.media.contentcache.db;

/**
 * Version 7 of the cached content database adds the download_time column.
 */
class CachedContentDatabaseUpgradeActionFrom6To7 extends CachedContentDatabaseAddColumnAction {
    CachedContentDatabaseUpgradeActionFrom6To7() {
        super(CachedContentTable.ColumnNames.DOWNLOAD_TIME, "INTEGER");
    }
}
