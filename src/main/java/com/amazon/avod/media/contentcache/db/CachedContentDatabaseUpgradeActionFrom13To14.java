package com.amazon.avod.media.contentcache.db;

/**
 * Version 14 of the cached content database adds the returned_title_rendition column.
 */
class CachedContentDatabaseUpgradeActionFrom13To14 extends CachedContentDatabaseAddColumnAction {
    CachedContentDatabaseUpgradeActionFrom13To14() {
        super(CachedContentTable.ColumnNames.RETURNED_TITLE_RENDITION, "TEXT");
    }
}
