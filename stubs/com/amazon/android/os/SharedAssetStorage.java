// Stand-in for the device's shared asset storage service (com.amazon.android.os.SharedAssetStorage),
// which only exists on the maker's own devices. Here no secured storage partition exists, so
// getSecuredStorageDirectory answers null and callers keep to the app's private storage; sharing a
// path sets its permission bits for everyone through java.io.File. Only the members the app calls.
package com.amazon.android.os;

import android.content.Context;

import java.io.File;

public final class SharedAssetStorage {
    private SharedAssetStorage() {
    }

    /**
     * @return the secured storage partition shared between the maker's apps, or null where the
     * device has none (always, here).
     */
    public static File getSecuredStorageDirectory(final Context context) {
        return null;
    }

    /**
     * Re-applies the shared permissions of the secured storage partition.
     *
     * @return false: there is no such partition here.
     */
    public static boolean forceFixPermissions(final Context context) {
        return false;
    }

    /**
     * Grants read/write/execute to everyone on the path, as requested.
     *
     * @return true if every permission could be set.
     */
    public static boolean shareFileOrDirectory(final String path, final boolean read, final boolean write,
                                               final boolean execute) {
        final File file = new File(path);
        if (!file.exists()) {
            return false;
        }
        boolean ok = true;
        if (read) {
            ok &= file.setReadable(true, false);
        }
        if (write) {
            ok &= file.setWritable(true, false);
        }
        if (execute) {
            ok &= file.setExecutable(true, false);
        }
        return ok;
    }

    /**
     * Sets the set-group-id bit of a directory. Not possible through java.io.File, so a request to
     * set it fails; a request without it succeeds for an existing directory.
     */
    public static boolean setGidForDirectory(final String path, final boolean setGid) {
        return !setGid && new File(path).isDirectory();
    }
}
