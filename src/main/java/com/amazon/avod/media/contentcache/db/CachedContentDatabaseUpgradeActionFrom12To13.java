package com.amazon.avod.media.contentcache.db;

/**
 * Version 13 of the cached content database adds the audio_track_metadata_json column.
 */
class CachedContentDatabaseUpgradeActionFrom12To13 extends CachedContentDatabaseAddColumnAction {
    CachedContentDatabaseUpgradeActionFrom12To13() {
        super(CachedContentTable.ColumnNames.AUDIO_TRACK_METADATA_JSON, "TEXT");
    }
}
