package com.amazon.avod.events.db.upgrade;

import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.upgrade.SequentialUpgradeManager;

/**
 * Upgrades the events database. The database is at its first version, so there are no upgrade
 * actions yet; they are registered here by the version they upgrade from.
 */
public class DBEventUpgradeManager extends SequentialUpgradeManager<SQLiteDatabase> {
}
