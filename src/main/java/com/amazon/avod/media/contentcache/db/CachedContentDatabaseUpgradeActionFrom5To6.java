package com.amazon.avod.media.contentcache.db;

/**
 * Version 6 of the cached content database adds the is_licensable column.
 */
class CachedContentDatabaseUpgradeActionFrom5To6 extends CachedContentDatabaseAddColumnAction {
    CachedContentDatabaseUpgradeActionFrom5To6() {
        super(CachedContentTable.ColumnNames.IS_LICENSABLE, "TEXT");
    }
}
