package com.amazon.avod.media.contentcache.db;

/**
 * Version 16 of the cached content database adds the playback_token column.
 */
class CachedContentDatabaseUpgradeActionFrom15To16 extends CachedContentDatabaseAddColumnAction {
    CachedContentDatabaseUpgradeActionFrom15To16() {
        super(CachedContentTable.ColumnNames.PLAYBACK_TOKEN, "TEXT");
    }
}
