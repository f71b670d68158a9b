/*
 * Chains the per-version upgrade actions for the cached content database. The constructor
 * registers one action for each starting version from 1 through 15. The last step leads to 16,
 * which matches CachedContentDatabase.DATABASE_VERSION.
 */
package com.amazon.avod.media.contentcache.db;

import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.upgrade.SequentialUpgradeManager;

/**
 * Manages the upgrading of the CachedContentDatabase from one version to another by executing
 * an upgrade action for each version step in between.
 */
class CachedContentDatabaseUpgradeManager extends SequentialUpgradeManager<SQLiteDatabase> {

    public CachedContentDatabaseUpgradeManager() {
        // The key is the source version: the action from N to N+1 is registered under N. Raising
        // DATABASE_VERSION to 17 needs a matching register(16, ...) here, or no action exists for
        // that step.
        register(1, new CachedContentDatabaseUpgradeActionFrom1To2());
        register(2, new CachedContentDatabaseUpgradeActionFrom2To3());
        register(3, new CachedContentDatabaseUpgradeActionFrom3To4());
        register(4, new CachedContentDatabaseUpgradeActionFrom4To5());
        register(5, new CachedContentDatabaseUpgradeActionFrom5To6());
        register(6, new CachedContentDatabaseUpgradeActionFrom6To7());
        register(7, new CachedContentDatabaseUpgradeActionFrom7To8());
        register(8, new CachedContentDatabaseUpgradeActionFrom8To9());
        register(9, new CachedContentDatabaseUpgradeActionFrom9To10());
        register(10, new CachedContentDatabaseUpgradeActionFrom10To11());
        register(11, new CachedContentDatabaseUpgradeActionFrom11To12());
        register(12, new CachedContentDatabaseUpgradeActionFrom12To13());
        register(13, new CachedContentDatabaseUpgradeActionFrom13To14());
        register(14, new CachedContentDatabaseUpgradeActionFrom14To15());
        register(15, new CachedContentDatabaseUpgradeActionFrom15To16());
    }
}
