package com.amazon.avod.media.contentcache.db;

/**
 * Version 11 of the cached content database adds the is_deferrable column.
 */
class CachedContentDatabaseUpgradeActionFrom10To11 extends CachedContentDatabaseAddColumnAction {
    CachedContentDatabaseUpgradeActionFrom10To11() {
        super(CachedContentTable.ColumnNames.IS_DEFERRABLE, "TEXT");
    }
}
