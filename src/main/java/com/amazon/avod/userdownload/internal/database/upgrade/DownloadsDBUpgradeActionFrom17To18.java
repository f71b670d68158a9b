package com.amazon.avod.userdownload.internal.database.upgrade;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.identity.DeviceProperties;
import com.amazon.avod.userdownload.DownloadLocationConfig;
import com.amazon.avod.userdownload.UserDownloadLocation;
import com.amazon.avod.userdownload.internal.database.DownloadsTable;
import com.amazon.avod.userdownload.internal.database.DownloadsTable.ColumnNames;
import com.amazon.avod.util.DLog;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.File;

import javax.annotation.Nonnull;

/**
 * Downloads database 17 to 18: adds the storage path of a download relative to the download root
 * of its location, so a download can be found again when that root moves. The relative path is
 * the download's own folder; it is stored only where the location's current root and that folder
 * give back the stored absolute path, other rows keep NULL and go on using their absolute path.
 */
public class DownloadsDBUpgradeActionFrom17To18 extends DownloadsDBAddColumnsAction {
    private final DownloadLocationConfig mLocationConfig;

    public DownloadsDBUpgradeActionFrom17To18(@Nonnull final Context context,
                                              @Nonnull final DeviceProperties deviceProperties,
                                              @Nonnull final DownloadLocationConfig locationConfig) {
        super(DownloadsTable.TABLE_NAME, columnsOf(DownloadsTable.getColumnsForVersion(18), ColumnNames.RELATIVE_STORAGE_PATH));
        Preconditions.checkNotNull(context, "context");
        Preconditions.checkNotNull(deviceProperties, "deviceProperties");
        mLocationConfig = Preconditions.checkNotNull(locationConfig, "locationConfig");
    }

    @Override
    void afterColumnsAdded(@Nonnull final SQLiteDatabase database) {
        final Cursor cursor = database.query(DownloadsTable.TABLE_NAME,
                new String[] {"_id", ColumnNames.STORAGE_PATH_TYPE, ColumnNames.STORAGE_PATH}, null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                final UserDownloadLocation location = UserDownloadLocation.fromPersistenceName(cursor.getString(1));
                final File storagePath = new File(cursor.getString(2));
                final File relativePath = new File((String) null, storagePath.getName());
                final Optional<File> rebuiltPath = mLocationConfig.getAbsoluteStoragePathIfAvailable(location, relativePath);
                if (!rebuiltPath.isPresent() || !rebuiltPath.get().equals(storagePath)) {
                    DLog.warnf("DWNLD DB %s is not under the %s download root", storagePath, location);
                    continue;
                }
                final ContentValues values = new ContentValues();
                values.put(ColumnNames.RELATIVE_STORAGE_PATH, relativePath.getPath());
                database.update(DownloadsTable.TABLE_NAME, values, "_id=?", new String[] {cursor.getString(0)});
            }
        } finally {
            cursor.close();
        }
    }
}
