package com.amazon.avod.fileio;

/**
 * Told when the external storage (SD card) is mounted or unmounted.
 */
public interface ExternalStorageStatusChangeListener {
    void onExternalStorageMounted();

    void onExternalStorageUnmounted();
}
