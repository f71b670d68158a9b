/*
 * Immutable record of four permission flags with two fixed presets. Shared directories get read,
 * write, execute and setgid, while shared files get only read and write.
 */
package com.amazon.avod.acos.internal;

/**
 * Simple wrapper for file permissions.
 */
class FilePermissions {
    /**
     * Execute lets the directory be entered. setgid makes files created inside inherit the
     * directory's group.
     */
    public static final FilePermissions SHARED_DIRECTORY = new FilePermissions(true /* read */, true /* write */, true /* execute */, true /* setgid */);

    public static final FilePermissions SHARED_FILE = new FilePermissions(true /* read */, true /* write */, false /* execute */, false /* setgid */);

    private final boolean mRead;
    private final boolean mWrite;
    private final boolean mExecute;
    private final boolean mSetGroupId;

    /**
     * Private, so the two presets are the only instances.
     */
    private FilePermissions(final boolean read, final boolean write, final boolean execute, final boolean setGroupId) {
        mRead = read;
        mWrite = write;
        mExecute = execute;
        mSetGroupId = setGroupId;
    }

    public boolean getRead() {
        return mRead;
    }

    public boolean getWrite() {
        return mWrite;
    }

    public boolean getExecute() {
        return mExecute;
    }

    public boolean getSetGroupId() {
        return mSetGroupId;
    }

    /**
     * For example, SHARED_FILE prints "Read: true, Write: true, Execute: false, SetGroupId:
     * false".
     */
    @Override
    public String toString() {
        return String.format("Read: %b, Write: %b, Execute: %b, SetGroupId: %b", mRead, mWrite, mExecute, mSetGroupId);
    }
}
