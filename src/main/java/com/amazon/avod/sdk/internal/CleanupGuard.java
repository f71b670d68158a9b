package com.amazon.avod.sdk.internal;

/**
 * Remembers that something was set up and still needs its clean-up call.
 */
public class CleanupGuard {
    private volatile String mCleanupName;

    /**
     * Marks the guard open.
     *
     * @param cleanupName the name of the call that closes it, for logs
     */
    public void open(final String cleanupName) {
        mCleanupName = ArgUtils.verifyNotNull(cleanupName, "cleanupName");
    }

    public boolean isOpen() {
        return mCleanupName != null;
    }

    public void close() {
        mCleanupName = null;
    }

}
