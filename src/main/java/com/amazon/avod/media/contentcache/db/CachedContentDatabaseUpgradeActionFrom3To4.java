package com.amazon.avod.media.contentcache.db;

/**
 * Version 4 of the cached content database adds the filesize_kb column.
 */
class CachedContentDatabaseUpgradeActionFrom3To4 extends CachedContentDatabaseAddColumnAction {
    CachedContentDatabaseUpgradeActionFrom3To4() {
        super(CachedContentTable.ColumnNames.FILESIZE_KB, "INTEGER");
    }
}
