package com.amazon.avod.acos;

import android.os.Build;
import android.os.Environment;

import com.amazon.avod.util.InitializationLatch;
import com.amazon.avod.util.Preconditions2;
import com.google.common.base.Preconditions;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * ACOS wrapper for access to a devices storage units. Before using clients must call {@link #initialize()}, failing to do so results in an
 * exception being thrown at runtime.
 */
public class StorageHelperPreKitKat {

    /**
     * Null until initialize() runs. It holds the first path segment of the external storage
     * directory plus a separator, or the bare separator when there is no second segment.
     */
    private String storagesRoot;
    private final InitializationLatch mInitializationLatch = new InitializationLatch(this);

    /**
     * Gets a singleton instance of this class.
     *
     * @return The {@link StorageHelperPreKitKat} singleton
     */
    @Nonnull
    public static StorageHelperPreKitKat getInstance() {
        return Holder.sInstance;
    }

    /**
     * The replacement starts uninitialized, so initialize() must be called again before
     * getStorageVolumes().
     */
    public static void resetInstance() {
        Holder.sInstance = new StorageHelperPreKitKat();
    }

    /**
     * Sets the {@link StorageHelperPreKitKat} instance to be used by clients via {@link StorageHelperPreKitKat#getInstance()}.
     *
     * @param storageHelperPreKitKat A non-null instance of {@link StorageHelperPreKitKat}
     */
    public static void setInstance(@Nonnull final StorageHelperPreKitKat storageHelperPreKitKat) {
        Preconditions.checkNotNull(storageHelperPreKitKat, "storageHelperPreKitKat");

        Holder.sInstance = storageHelperPreKitKat;
    }

    /**
     * Initializes the {@link StorageHelperPreKitKat}.
     */
    public void initialize() {
        Preconditions.checkState(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT, "Pre-KitKat StorageHelper cannot be initialized on android SDK version: %s",
                Build.VERSION.SDK_INT);
        mInitializationLatch.start(30, TimeUnit.SECONDS);

        final String externalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        // The search starts at index 1 to skip the leading separator. For example, "/mnt/sdcard"
        // gives index 4 and a root of "/mnt/", while "/sdcard" gives -1 and a root of "/".
        final int endOfStorageRootIndex = externalStoragePath.indexOf(File.separatorChar, 1);
        if (endOfStorageRootIndex != -1) {
            storagesRoot = externalStoragePath.substring(0, endOfStorageRootIndex + 1);
        } else {
            storagesRoot = File.separator;
        }

        mInitializationLatch.complete();
    }

    /**
     * Gets all the storage volumes attached to this device.
     *
     * @return A list of all volumes attached to the device.
     */
    public List<StorageVolume> getStorageVolumes() {
        Preconditions.checkState(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT, "Pre-KitKat StorageHelper cannot be used on android SDK version: %s", Build.VERSION.SDK_INT);
        // Throws unless initialize() has completed, since storagesRoot is read below.
        mInitializationLatch.checkInitialized();

        Map<String, List<StorageVolume>> volumeMap = new HashMap<String, List<StorageVolume>>();

        // A root of "/" would match every mount point, so /proc/mounts is skipped and only the
        // guess further down is used.
        if (!storagesRoot.equals(File.separator)) { // Otherwise not possible to find out other paths.
            BufferedReader bufferedReader = null;
            try {
                // Each line of /proc/mounts holds: device, mount point, file system, options
                bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/mounts"), Charset.defaultCharset()));
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    StringTokenizer st = new StringTokenizer(line, " ");
                    String device = st.nextToken();
                    if (arrayContains(AVOIDED_DEVICES, device)) {
                        continue;
                    }
                    String mountPoint = st.nextToken();
                    if (!mountPoint.startsWith(storagesRoot)) {
                        continue;
                    }
                    if (pathContainsDir(mountPoint, AVOIDED_DIRECTORIES)) {
                        continue;
                    }
                    String fileSystem = st.nextToken();
                    if (arrayContains(DISALLOWED_FILESYSTEMS, fileSystem)) {
                        continue;
                    }
                    File file = new File(mountPoint);
                    if (!file.canRead() || !file.canExecute()) {
                        // Directories need exec bit to enter, for file list
                        continue;
                    }
                    // Mounts are grouped by device so that a device mounted at several points
                    // yields at most one volume below.
                    List<StorageVolume> deviceVolumes = volumeMap.get(device);
                    if (deviceVolumes == null) {
                        deviceVolumes = new ArrayList<StorageVolume>(3);
                        volumeMap.put(device, deviceVolumes);
                    }
                    StorageVolume volume = new StorageVolume(device, file, fileSystem);
                    // The fourth field is the comma-separated option list. The first "rw" or "ro"
                    // decides, and when neither appears mReadOnly keeps its default of false.
                    st = new StringTokenizer(st.nextToken(), ",");
                    while (st.hasMoreTokens()) {
                        String option = st.nextToken();
                        if (option.equals("rw")) {
                            volume.mReadOnly = false;
                            break;
                        }
                        if (option.equals("ro")) {
                            volume.mReadOnly = true;
                            break;
                        }
                    }
                    deviceVolumes.add(volume);
                }
            } catch (IOException e) {
                // Volumes collected before a read failure are kept and still resolved below.
                e.printStackTrace();
            } finally {
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException e) {
                        Preconditions2.failWeakly("Error Reading /proc/mounts to get the SD card location");
                    }
                }
            }
        }

        // On devices which have an SDCARD/external storage location  try to resolve physical storage volumes
        boolean resolved = false;
        File reported = Environment.getExternalStorageDirectory();

        List<StorageVolume> volumeList = new ArrayList<StorageVolume>();

        // A device with one mount is always added, and goes first if it is the reported directory.
        // A device with several mounts adds only the mount equal to the reported directory, or
        // else only its last mount.
        for (Map.Entry<String, List<StorageVolume>> mountPoint : volumeMap.entrySet()) {
            List<StorageVolume> volumes = mountPoint.getValue();
            if (volumes.size() == 1) {
                StorageVolume volume = volumes.get(0);
                // File.equals compares path strings, so a mount reached through a different
                // spelling of the path is not treated as primary.
                boolean primary = volume.mFile.equals(reported);
                resolved |= primary;
                setTypeAndAdd(volumeList, volume, primary);
            } else {
                int size = volumes.size();
                for (int i = 0; i < size; ++i) {
                    StorageVolume volume = volumes.get(i);
                    if (volume.mFile.equals(reported)) {
                        setTypeAndAdd(volumeList, volume, true);
                        resolved = true;
                        break;
                    } else if (i == size - 1) {
                        setTypeAndAdd(volumeList, volume, false);
                    }
                }
            }
        }
        // No mount matched the reported directory, so that directory is added at index 0 with
        // flags taken from Environment, an empty device and a file system of "UNKNOWN".
        if (!resolved) {
            // Take a wild guess
            StorageVolume volume = new StorageVolume("", reported, "UNKNOWN");
            volume.mEmulated = Environment.isExternalStorageEmulated();
            volume.mType = volume.mEmulated ? StorageVolume.Type.INTERNAL : StorageVolume.Type.EXTERNAL;
            volume.mRemovable = Environment.isExternalStorageRemovable();
            volume.mReadOnly = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY);
            volumeList.add(0, volume);
        }
        return volumeList;
    }

    /**
     * USB volumes are dropped entirely. Each addFirst insert goes to index 0 and pushes earlier
     * entries back.
     */
    private static void setTypeAndAdd(@Nonnull final List<StorageVolume> volumes, @Nonnull final StorageVolume volume, final boolean addFirst) {
        final StorageVolume.Type type = resolveType(volume);
        if (type == StorageVolume.Type.USB) {
            // Ignore it
        } else {
            volume.mType = type;
            boolean isPrimary = volume.mFile.equals(Environment.getExternalStorageDirectory());
            if (isPrimary) {
                volume.mRemovable = Environment.isExternalStorageRemovable();
            } else {
                // A non-primary volume counts as removable unless it resolved to INTERNAL.
                volume.mRemovable = type != StorageVolume.Type.INTERNAL;
            }
            volume.mEmulated = type == StorageVolume.Type.INTERNAL;
            if (addFirst) {
                volumes.add(0, volume); // Add first (if it is primary it goes first)
            } else {
                volumes.add(volume); // Still add it even if it not the default (in case we don't know which is default)
            }
        }
    }

    private static StorageVolume.Type resolveType(final StorageVolume volume) {
        // Guess the type from whether it is the emulated primary storage volume and whether its path mentions usb
        StorageVolume.Type type;
        if (volume.mFile.equals(Environment.getExternalStorageDirectory()) && Environment.isExternalStorageEmulated()) {
            type = StorageVolume.Type.INTERNAL;
        } else if (containsIgnoreCase(volume.mFile.getAbsolutePath(), "usb")) {
            type = StorageVolume.Type.USB;
        } else {
            type = StorageVolume.Type.EXTERNAL;
        }
        return type;
    }

    /**
     * The Storage Volume holds information about a volume on the image.
     */
    public static final class StorageVolume {
        /**
         * mType stays null until setTypeAndAdd or the fallback guess assigns it. The three flags
         * default to false.
         */
        public final File mFile;
        public final String mDevice;
        private Type mType;
        public final String mFileSystem;
        private boolean mRemovable;
        private boolean mEmulated;
        private boolean mReadOnly;

        StorageVolume(final String device, final File file, final String fileSystem) {
            mDevice = device;
            mFile = file;
            mFileSystem = fileSystem;
        }

        /**
         * The volume type
         *
         * @return A Type representing the volume's storage type
         */
        public Type getType() {
            return mType;
        }

        /**
         * Is the volume removable
         *
         * @return Whether the device is removable or not
         */
        public boolean isRemovable() {
            return mRemovable;
        }

        /**
         * Is the volume emulated
         *
         * @return Whether the device is emulated or not
         */
        public boolean isEmulated() {
            return mEmulated;
        }

        /**
         * Is the volume read only
         *
         * @return Whether the device is read only or not
         */
        public boolean isReadOnly() {
            return mReadOnly;
        }

        @Override
        public String toString() {
            // Example output: "/mnt/sdcard rw EXTERNAL R vfat".
            return mFile.getAbsolutePath() + (mReadOnly ? " ro " : " rw ") + mType + (mRemovable ? " R " : "") + (mEmulated ? " E " : "") + mFileSystem;
        }

        /**
         * The type of storage volume.
         */
        public enum Type {
            INTERNAL, EXTERNAL, USB
        }

    }

    private static class Holder {
        /**
         * Volatile so that an instance swapped in by setInstance or resetInstance is visible to
         * getInstance on other threads.
         */
        private static volatile StorageHelperPreKitKat sInstance = new StorageHelperPreKitKat();
    }

    /**
     * Exact, case-sensitive matches against the first /proc/mounts field.
     */
    private static final String[] AVOIDED_DEVICES = new String[] { "rootfs", "tmpfs", "dvpts", "proc", "sysfs", "none" };
    /**
     * Matched against whole path segments, so "/mnt/asec/x" is skipped but "/mnt/asecure" is not.
     */
    private static final String[] AVOIDED_DIRECTORIES = new String[] { "obb", "asec" };
    private static final String[] DISALLOWED_FILESYSTEMS =
            new String[] { "tmpfs", "rootfs", "romfs", "devpts", "sysfs", "proc", "cgroup", "debugfs" };

    private static <T> boolean arrayContains(@Nonnull final T[] list, @Nonnull final T key) {
        for (final T element : list) {
            if (element.equals(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * StringTokenizer drops empty segments, so leading or doubled separators add no empty entries.
     */
    private static boolean pathContainsDir(@Nonnull final String path, @Nonnull final String[] list) {
        final StringTokenizer st = new StringTokenizer(path, File.separator);
        while (st.hasMoreElements()) {
            final String dir = st.nextToken();
            if (arrayContains(list, dir)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false if either argument is null. An empty inner string returns true for any
     * non-null outer string.
     */
    private static boolean containsIgnoreCase(@Nullable final String outerString, @Nullable final String potentialInnerString) {
        if (outerString != null && potentialInnerString != null) {
            final int length = potentialInnerString.length();

            for (int i = 0; i <= outerString.length() - length; ++i) {
                if (outerString.regionMatches(true, i, potentialInnerString, 0, length)) {
                    return true;
                }
            }
        }
        return false;
    }
}
