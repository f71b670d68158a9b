package com.amazon.avod.acos;

import com.google.common.base.Optional;

import java.io.File;

import javax.annotation.Nonnull;

/**
 * Access to a removable (SD card) storage of the device.
 */
public interface SecondaryStorageUtils {
    /**
     * @return true if the device has a slot a card may be inserted into.
     */
    boolean isSDCardSlotPresent();

    @Nonnull
    Optional<File> getExternalStoragePath();

    @Nonnull
    Optional<File> getExternalStoragePathIfWritable();

    @Nonnull
    Optional<File> getExternalPathForUserDownload();

    /**
     * Called when a card has been mounted.
     */
    void onSDCardMounted();
}
