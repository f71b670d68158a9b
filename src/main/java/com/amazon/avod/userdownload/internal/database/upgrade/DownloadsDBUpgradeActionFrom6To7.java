/*
 * Adds owning_app_package_name with an empty-string default, then fills it in afterColumnsAdded.
 * That step reads each distinct owning app uid and writes one package name to every row holding
 * that uid. The uid-to-name lookup goes through the AppUidManager given at construction.
 */
package com.amazon.avod.userdownload.internal.database.upgrade;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.userdownload.internal.AppUidManager;
import com.amazon.avod.userdownload.internal.database.DownloadsTable;
import com.amazon.avod.userdownload.internal.database.DownloadsTable.ColumnNames;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import javax.annotation.Nonnull;

/**
 * Downloads database 6 to 7: adds the package name of the app that owns a download, resolved from
 * the owning app uid that existing rows hold. A uid that no installed package has any more falls
 * back to this app's package.
 */
@SuppressWarnings("deprecation")
public class DownloadsDBUpgradeActionFrom6To7 extends DownloadsDBAddColumnsAction {
    private final AppUidManager mAppUidManager;

    public DownloadsDBUpgradeActionFrom6To7(@Nonnull final AppUidManager appUidManager) {
        super(DownloadsTable.TABLE_NAME, ImmutableMap.of(ColumnNames.OWNING_APP_PACKAGE_NAME,
                withDefault(DownloadsTable.getColumnsForVersion(7).get(ColumnNames.OWNING_APP_PACKAGE_NAME), "''")));
        mAppUidManager = Preconditions.checkNotNull(appUidManager, "appUidManager");
    }

    @Override
    void afterColumnsAdded(@Nonnull final SQLiteDatabase database) {
        // The distinct flag yields each uid once, so rows that share a uid are handled by one
        // lookup and one update; e.g. three rows with uid 10057 cost one getNameForUid call and
        // one UPDATE that touches all three.
        final Cursor cursor = database.query(true, DownloadsTable.TABLE_NAME, new String[] {ColumnNames.OWNING_APP_UID},
                null, null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                final int uid = cursor.getInt(0);
                // A uid of 0 or below is never looked up and goes straight to the fallback
                // package, as does any uid for which getNameForUid returns null.
                String packageName = uid > 0 ? mAppUidManager.getNameForUid(uid) : null;
                if (packageName == null) {
                    DLog.warnf("DWNLD DB no package for owning app uid %s", uid);
                    packageName = mAppUidManager.getAIVPackageName();
                }
                final ContentValues values = new ContentValues();
                values.put(ColumnNames.OWNING_APP_PACKAGE_NAME, packageName);
                // The update runs while the cursor is still open over the same table; the cursor
                // reads only the uid column, which this update leaves unchanged.
                database.update(DownloadsTable.TABLE_NAME, values, ColumnNames.OWNING_APP_UID + "=?",
                        new String[] {String.valueOf(uid)});
            }
        } finally {
            cursor.close();
        }
    }
}
