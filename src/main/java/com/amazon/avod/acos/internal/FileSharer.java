package com.amazon.avod.acos.internal;

import com.amazon.android.os.SharedAssetStorage;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.Preconditions2;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.Deque;

import javax.annotation.Nonnull;

/**
 * This class handles sharing files with the media server.  Files that we wish to share should
 * be inside of the 'aiv' directory or one of its child directories. This is all folders needed
 * to store files to be shared between the ACOS client and the ACOS media server.
 * These folders are specified in the platform specific implementations of
 * {@link PlatformStorage#getSharedStorageRootDir()}.
 */
class FileSharer {
    /**
     * Group bits of a POSIX st_mode: 0b10_0000 is octal 040 (group read), 0b1_0000 is 020 (group
     * write), 0b1000 is 010 (group execute) and 0b100_0000_0000 is 02000 (set-group-ID).
     */
    private static final int PERMISSIONS_GROUP_R = 0b0000_0000_0000_0000_0000_0000_0010_0000;
    private static final int PERMISSIONS_GROUP_W = 0b0000_0000_0000_0000_0000_0000_0001_0000;
    private static final int PERMISSIONS_GROUP_X = 0b0000_0000_0000_0000_0000_0000_0000_1000;
    private static final int PERMISSIONS_SET_GROUP_ID = 0b0000_0000_0000_0000_0000_0100_0000_0000;

    private final File mSharedStorageRoot;
    private final File mAivSharedStorageRoot;

    /**
     * Creates and initializes a FileSharer to handle our ACOS file sharing needs.
     *
     * @param aivSharedStorageRoot the root of all filesystem storage used for files shared between
     *                             the client and the media server.
     *                             Usually, this will be the top-level "aiv" directory. This value
     *                             cannot be null.
     */
    public FileSharer(@Nonnull final File aivSharedStorageRoot) {
        mAivSharedStorageRoot = Preconditions.checkNotNull(aivSharedStorageRoot, "aivSharedStorageRoot");
        // The shared root sits one level above the aiv directory. shareFile only acts on paths
        // under it, and never changes the root itself.
        mSharedStorageRoot = mAivSharedStorageRoot.getParentFile();
    }

    /**
     * Shares the file or directory with the media server. Files are shared by setting ownership
     * and permissions such that both the app as well as the media server user can access the
     * files. Nothing is done if the file is already in the shared state.
     *
     * @param file the file or directory to share. It is not valid to pass in a null value.  Calling
     * this method sets the ownership and permissions of that file or directory to
     * be shared as well as all of its parent directories if those directories aren't already in
     * the desired state.
     *
     * <p>Note: if passed in path is not prefixed by mSharedStorageRoot, then nothing happens
     */
    public void shareFile(@Nonnull final File file) {
        Preconditions.checkNotNull(file);

        final String path = file.getAbsolutePath();
        final FilePermissions permissionsForFile =
                file.isDirectory() ? FilePermissions.SHARED_DIRECTORY : FilePermissions.SHARED_FILE;

        // Only files under the shared storage root that aren't already shared need work
        if (path.startsWith(mSharedStorageRoot.getAbsolutePath())
                && !isFileInSharedState(file, permissionsForFile)) {

            // Collect the unshared parent directories so that the shallowest one is shared first
            final Deque<File> parentTree = Lists.newLinkedList();
            // The aiv root is shared on its own, so no parents are collected for it.
            File current =
                    file.equals(mAivSharedStorageRoot) ? null : file.getParentFile();
            // Climbing stops at the shared root or at the first ancestor that is already shared,
            // so only the unshared stretch in between is collected.
            while (current != null
                    && !current.equals(mSharedStorageRoot)
                            && !isFileInSharedState(current, FilePermissions.SHARED_DIRECTORY)) {
                // push adds to the front, so pop returns the shallowest directory first. For
                // root/aiv/a/b/f with aiv, a and b unshared, the pops are aiv, a, b.
                parentTree.push(current);
                current = current.getParentFile();
            }

            // Invoke native method to share any parent nodes of chosen directory
            // This may very well be a no-op
            while (!parentTree.isEmpty()) {
                // Sharing stops at the first parent that cannot be shared. Deeper parents and the
                // file itself are left untouched.
                if (!shareSingleFile(parentTree.pop(), FilePermissions.SHARED_DIRECTORY)) {
                    return;
                }
            }

            // Invoke native method to share requested file or directory
            shareSingleFile(file, permissionsForFile);
        }
    }

    // the result should signify whether further access to this file is possible.
    private static boolean shareSingleFile(final File file, final FilePermissions filePermissions) {
        final String path = file.getAbsolutePath();
        // A false result from the native call is not final. The stat check below can still accept
        // a file that already has the shared permissions.
        boolean shared = SharedAssetStorage.shareFileOrDirectory(path,
                    filePermissions.getRead(),
                    filePermissions.getWrite(),
                    filePermissions.getExecute());

        if (file.isDirectory()) {
            // Set-GID is only applied once the directory itself was shared
            final boolean groupSharingSet =
                    shared && SharedAssetStorage.setGidForDirectory(path, filePermissions.getSetGroupId());
            // A directory counts as shared only if both the permission call and the set-GID call
            // succeeded. Set-GID is not attempted after a failed permission call.
            shared &= groupSharingSet;
        } else {
            // A path that does not exist is not a directory either, so it ends up here. The
            // set-GID check is limited to files that exist.
            if (file.exists()) {
                // Set-GID only applies to directories
                Preconditions2.checkArgumentWeakly(!filePermissions.getSetGroupId(),
                        "Set-GID should only be requested for directories");
            }
        }

        // Sharing failed only if the native call failed and the file isn't already in the shared state
        final boolean notFullySharable = !shared && !isFileInSharedState(file, filePermissions);
        if (notFullySharable) {
            DLog.errorf("Could not share file: %s (%s/%s/%s/%s)",
                    DLog.maskString(path),
                    filePermissions.getRead() ? "R" : "-",
                    filePermissions.getWrite() ? "W" : "-",
                    filePermissions.getExecute() ? "X" : "-",
                    filePermissions.getSetGroupId() ? "S" : "-");
        }
        // Returns true when the native calls succeeded or when the stat already shows the shared
        // state. Only a false result stops shareFile.
        return !notFullySharable;
    }

    /**
     * A path that cannot be stat'ed is never in the shared state. Mode bits outside the requested
     * set are ignored.
     */
    private static boolean isFileInSharedState(final File file, final FilePermissions filePermissions) {
        final StructStatProxy.StructStat struct = StructStatProxy.getStructStat(file.getAbsolutePath());
        if (struct == null) {
            return false;
        }
        final int granularMode =
                  (filePermissions.getRead() ? PERMISSIONS_GROUP_R : 0)
                | (filePermissions.getWrite() ? PERMISSIONS_GROUP_W : 0)
                | (filePermissions.getExecute() ? PERMISSIONS_GROUP_X : 0);
        // For example, read and execute without set-GID give 040 | 010 = 050 octal. A mode of 0750
        // passes, because 0750 & 050 == 050.
        final int fullMode =
                filePermissions.getSetGroupId() ? granularMode | PERMISSIONS_SET_GROUP_ID
                        : granularMode;
        final boolean correctPermissions =
                (struct.st_mode & fullMode) == fullMode;
        // A file whose gid equals its uid counts as unshared, even if its mode bits are correct.
        final boolean differentOwnership = struct.st_gid != struct.st_uid;
        return correctPermissions && differentOwnership;
    }
}
