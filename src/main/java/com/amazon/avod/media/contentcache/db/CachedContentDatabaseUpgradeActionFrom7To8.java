package com.amazon.avod.media.contentcache.db;

/**
 * Version 8 of the cached content database adds the audio_track_ids column.
 */
class CachedContentDatabaseUpgradeActionFrom7To8 extends CachedContentDatabaseAddColumnAction {
    CachedContentDatabaseUpgradeActionFrom7To8() {
        super(CachedContentTable.ColumnNames.AUDIO_TRACK_IDS, "STRING");
    }
}
