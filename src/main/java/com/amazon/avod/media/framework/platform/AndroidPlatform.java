/*
 * Answers the media system's storage and attached-device questions from the Android context.
 * Folder getters that create folders log a failure to create but still return the File. Free-space
 * queries climb to the nearest existing ancestor before asking StatFs, and requestStorage reuses
 * that figure without freeing anything. Bluetooth names come from the default adapter's bonded
 * devices.
 */
package com.amazon.avod.media.framework.platform;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.StatFs;

import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.inject.Inject;

/**
 * {@link FileSystem} and {@link ExternalDevices} backed by the Android application context.
 */
public class AndroidPlatform implements FileSystem, ExternalDevices {
    private static final String LICENSE_STORE_DIR = "drm";

    private final Context mContext;

    @Inject
    public AndroidPlatform(@Nonnull final Context context) {
        mContext = Preconditions.checkNotNull(context, "context");
    }

    @Nonnull
    @Override
    public File getFilesDir() {
        return mContext.getFilesDir();
    }

    @Nonnull
    @Override
    public File getGlobalSharedFileDir() {
        // The app's global shared dir, where the cache's records keep their titles' files too.
        return mkdirs(StorageHelper.getInstance().getGlobalSharedDir());
    }

    @Nonnull
    @Override
    public File getLicenseStoreRootDir() {
        // The licence store is a "drm" folder under the app's private files folder, created on
        // first request.
        return mkdirs(new File(mContext.getFilesDir(), LICENSE_STORE_DIR));
    }

    @Override
    public long getRemainingDiskSpaceInBytes() {
        return getRemainingDiskSpaceInBytes(getFilesDir());
    }

    @Override
    public long getRemainingDiskSpaceInBytes(@Nonnull final File path) {
        File existing = path;
        // StatFs needs an existing path, so the walk climbs until one exists: for files/a/b where
        // only files exists, the files folder is measured.
        while (existing != null && !existing.exists()) {
            existing = existing.getParentFile();
        }
        if (existing == null) {
            // A relative path whose ancestors do not exist runs out of parents and reports 0 free
            // bytes.
            return 0;
        }
        final StatFs statFs = new StatFs(existing.getAbsolutePath());
        return statFs.getAvailableBytes();
    }

    @Override
    public boolean requestStorage(final long bytesNeeded, @Nonnull final File path) {
        // The platform frees nothing on request: the space is there or it is not.
        return getRemainingDiskSpaceInBytes(path) >= bytesNeeded;
    }

    @Nonnull
    @Override
    public List<String> getBluetoothDeviceNames() {
        final ImmutableList.Builder<String> names = ImmutableList.builder();
        try {
            final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null) {
                // No Bluetooth on the device gives an empty list.
                return names.build();
            }
            final Set<BluetoothDevice> devices = adapter.getBondedDevices();
            if (devices != null) {
                for (final BluetoothDevice device : devices) {
                    // Devices whose name is not available are skipped.
                    if (device.getName() != null) {
                        names.add(device.getName());
                    }
                }
            }
        } catch (final SecurityException e) {
            // Names gathered before the exception stay in the builder and are still returned.
            DLog.warnf("No permission to list Bluetooth devices: %s", e.getMessage());
        }
        return names.build();
    }

    @Nonnull
    private static File mkdirs(@Nonnull final File dir) {
        // A failure to create the folder is only logged; callers get the File either way and must
        // cope with it missing.
        if (!dir.exists() && !dir.mkdirs()) {
            DLog.warnf("Could not create %s", dir.getAbsolutePath());
        }
        return dir;
    }
}
