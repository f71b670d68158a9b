package com.amazon.avod.media.events.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.db.ADatabaseInstance;
import com.amazon.avod.upgrade.UpgradeManager;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * The media events database has no upgrade steps: the old (version 1) copy lives in another place
 * and is deleted rather than upgraded.
 */
public class MediaEventsDatabaseNoOpUpgradeManager implements UpgradeManager<SQLiteDatabase> {

    public MediaEventsDatabaseNoOpUpgradeManager(@Nonnull final Context context) {
        Preconditions.checkNotNull(context, "context");
    }

    @Override
    public void upgrade(final SQLiteDatabase instance, final int oldVersion, final int newVersion) {
        DLog.logf("No upgrade steps for the media events database from %d to %d", oldVersion, newVersion);
    }

    /**
     * The legacy version 1 media events database, kept in the global shared folder.
     */
    public static final class MediaEventsDatabaseV1 extends ADatabaseInstance {
        private static final int DATABASE_VERSION = 1;

        private MediaEventsDatabaseV1() {
            super(MediaEventsDatabase.DATABASE_NAME, DATABASE_VERSION, Scope.GLOBAL);
            addTable(MediaEventsDatabase.MEDIA_EVENT_TABLE);
            addTable(MediaEventsDatabase.MEDIA_REPORT_TABLE);
        }

        public static MediaEventsDatabaseV1 getInstance() {
            return SingletonHolder.INSTANCE;
        }

        private static final class SingletonHolder {
            static final MediaEventsDatabaseV1 INSTANCE = new MediaEventsDatabaseV1();
        }
    }
}
