package com.amazon.avod.readynow;

/**
 * Told whether ReadyNow could free the storage that was requested of it.
 */
public interface StorageCleanupCallback {
    void onCleanupComplete();

    void onCleanupFailed();
}
