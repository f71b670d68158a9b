package com.amazon.avod.media.contentcache.db;

/**
 * Version 10 of the cached content database adds the urls_json column.
 */
class CachedContentDatabaseUpgradeActionFrom9To10 extends CachedContentDatabaseAddColumnAction {
    CachedContentDatabaseUpgradeActionFrom9To10() {
        super(CachedContentTable.ColumnNames.URLS_JSON, "TEXT");
    }
}
