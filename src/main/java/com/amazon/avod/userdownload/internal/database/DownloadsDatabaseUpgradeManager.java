/*
 * Sets up the schema migrations for the downloads database by registering one upgrade action per
 * source version with SequentialUpgradeManager. The constructor receives the Android context, app
 * UID manager, device properties and download location config. Each of these is passed only to the
 * steps that take it. upgrade logs the download table's column names as they are before any
 * registered action runs, then hands the version range to the parent implementation.
 */
package com.amazon.avod.userdownload.internal.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.identity.DeviceProperties;
import com.amazon.avod.upgrade.SequentialUpgradeManager;
import com.amazon.avod.userdownload.DownloadLocationConfig;
import com.amazon.avod.userdownload.internal.AppUidManager;
import com.amazon.avod.userdownload.internal.database.upgrade.DownloadsDBUpgradeActionFrom10To11;
import com.amazon.avod.userdownload.internal.database.upgrade.DownloadsDBUpgradeActionFrom11To12;
import com.amazon.avod.userdownload.internal.database.upgrade.DownloadsDBUpgradeActionFrom12To13;
import com.amazon.avod.userdownload.internal.database.upgrade.DownloadsDBUpgradeActionFrom13To14;
import com.amazon.avod.userdownload.internal.database.upgrade.DownloadsDBUpgradeActionFrom14To15;
import com.amazon.avod.userdownload.internal.database.upgrade.DownloadsDBUpgradeActionFrom15To16;
import com.amazon.avod.userdownload.internal.database.upgrade.DownloadsDBUpgradeActionFrom16To17;
import com.amazon.avod.userdownload.internal.database.upgrade.DownloadsDBUpgradeActionFrom17To18;
import com.amazon.avod.userdownload.internal.database.upgrade.DownloadsDBUpgradeActionFrom18To19;
import com.amazon.avod.userdownload.internal.database.upgrade.DownloadsDBUpgradeActionFrom19To20;
import com.amazon.avod.userdownload.internal.database.upgrade.DownloadsDBUpgradeActionFrom1To2;
import com.amazon.avod.userdownload.internal.database.upgrade.DownloadsDBUpgradeActionFrom20To21;
import com.amazon.avod.userdownload.internal.database.upgrade.DownloadsDBUpgradeActionFrom21To22;
import com.amazon.avod.userdownload.internal.database.upgrade.DownloadsDBUpgradeActionFrom22To23;
import com.amazon.avod.userdownload.internal.database.upgrade.DownloadsDBUpgradeActionFrom23To24;
import com.amazon.avod.userdownload.internal.database.upgrade.DownloadsDBUpgradeActionFrom2To3;
import com.amazon.avod.userdownload.internal.database.upgrade.DownloadsDBUpgradeActionFrom3To4;
import com.amazon.avod.userdownload.internal.database.upgrade.DownloadsDBUpgradeActionFrom4To5;
import com.amazon.avod.userdownload.internal.database.upgrade.DownloadsDBUpgradeActionFrom5To6;
import com.amazon.avod.userdownload.internal.database.upgrade.DownloadsDBUpgradeActionFrom6To7;
import com.amazon.avod.userdownload.internal.database.upgrade.DownloadsDBUpgradeActionFrom7To8;
import com.amazon.avod.userdownload.internal.database.upgrade.DownloadsDBUpgradeActionFrom8To9;
import com.amazon.avod.userdownload.internal.database.upgrade.DownloadsDBUpgradeActionFrom9To10;
import com.amazon.avod.util.DLog;
import com.google.common.base.Joiner;

import javax.annotation.Nonnull;

/**
 * UpgradeManager for the downloads database.
 */
public class DownloadsDatabaseUpgradeManager extends SequentialUpgradeManager<SQLiteDatabase> {

    /**
     * @param context Android Context
     * @param appUidManager App UID Manager
     * @param deviceProperties Device Properties
     * @param config Download Location Config
     */
    public DownloadsDatabaseUpgradeManager(@Nonnull final Context context,
                                           @Nonnull final AppUidManager appUidManager,
                                           @Nonnull final DeviceProperties deviceProperties,
                                           @Nonnull final DownloadLocationConfig config) {
        // Keys run from 1 to 23 with no gaps. Each action is named for moving from its key to the
        // next version, so the chain ends at 24, the DATABASE_VERSION declared in
        // DownloadsDatabase.
        register(1, new DownloadsDBUpgradeActionFrom1To2());
        register(2, new DownloadsDBUpgradeActionFrom2To3());
        register(3, new DownloadsDBUpgradeActionFrom3To4());
        register(4, new DownloadsDBUpgradeActionFrom4To5());
        register(5, new DownloadsDBUpgradeActionFrom5To6());
        // This is the only step that receives the app UID manager.
        register(6, new DownloadsDBUpgradeActionFrom6To7(appUidManager));
        register(7, new DownloadsDBUpgradeActionFrom7To8());
        register(8, new DownloadsDBUpgradeActionFrom8To9());
        register(9, new DownloadsDBUpgradeActionFrom9To10());
        // Device properties go to this step and to the 17-to-18 step.
        register(10, new DownloadsDBUpgradeActionFrom10To11(deviceProperties));
        register(11, new DownloadsDBUpgradeActionFrom11To12());
        register(12, new DownloadsDBUpgradeActionFrom12To13());
        register(13, new DownloadsDBUpgradeActionFrom13To14());
        register(14, new DownloadsDBUpgradeActionFrom14To15());
        register(15, new DownloadsDBUpgradeActionFrom15To16());
        register(16, new DownloadsDBUpgradeActionFrom16To17());
        // This is the only step that needs the context and the download location config.
        register(17, new DownloadsDBUpgradeActionFrom17To18(context, deviceProperties, config));
        register(18, new DownloadsDBUpgradeActionFrom18To19());
        register(19, new DownloadsDBUpgradeActionFrom19To20());
        register(20, new DownloadsDBUpgradeActionFrom20To21());
        register(21, new DownloadsDBUpgradeActionFrom21To22());
        register(22, new DownloadsDBUpgradeActionFrom22To23());
        // The last registered step brings the schema to version 24.
        register(23, new DownloadsDBUpgradeActionFrom23To24());
    }

    /**
     * The override only adds the column log. The choice and order of upgrade steps stay with the
     * parent class.
     */
    @Override
    public void upgrade(final SQLiteDatabase downloadsDatabase, final int oldVersion, final int newVersion) {

        // The column list is read before super.upgrade, so the log shows the schema at oldVersion
        // rather than the result of the upgrade.
        DLog.logf("DWNLD DB Columns prior to upgrading the DownloadsDatabase: %s", this.getColumnNames(downloadsDatabase));

        /*
         * Call Parent upgrade implementation with upgrades
         */
        super.upgrade(downloadsDatabase, oldVersion, newVersion);

    }

    /**
     * Runs a SELECT * on the download table only to read the cursor's column names; no row data is
     * used. The names are joined with commas, for example "a,b,c". The cursor is closed before the
     * string is returned.
     */
    private String getColumnNames(final SQLiteDatabase downloadsDatabase) {
        final Cursor cursor = downloadsDatabase.rawQuery("SELECT * FROM download", null);
        final String columnNames = Joiner.on(',').join(cursor.getColumnNames());
        cursor.close();
        return columnNames;
    }

}
