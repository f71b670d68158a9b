package com.amazon.avod.media.contentcache.db;

import com.amazon.avod.db.ADatabaseInstance;

/**
 * Database for storing video download info
 */
public class CachedContentDatabase extends ADatabaseInstance {
    
    // Database version number. Update whenever the schema is changed
    // For any updates made to CachedContentTable, you must create an Upgrade Action and update CachedContentDatabaseUpgradeManager to follow the upgrade path
    public static final int DATABASE_VERSION = 16;
    public static final String DATABASE_NAME = "dbcachedcontent";


    public CachedContentDatabase() {
        super(DATABASE_NAME, DATABASE_VERSION, Scope.GLOBAL);

        // CachedContentTable is the only table here, and its column map must equal the schema that
        // versions 1 to 16 build through upgrades.
        addTable(new CachedContentTable());
    }
}
