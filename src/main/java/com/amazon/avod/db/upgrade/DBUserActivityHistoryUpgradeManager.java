package com.amazon.avod.db.upgrade;

import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.upgrade.SequentialUpgradeManager;

/**
 * Upgrades the user activity history database; version 1 is the first, so there are no steps yet.
 */
public class DBUserActivityHistoryUpgradeManager extends SequentialUpgradeManager<SQLiteDatabase> {
}
