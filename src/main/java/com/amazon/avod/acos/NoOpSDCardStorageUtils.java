package com.amazon.avod.acos;

import com.google.common.base.Optional;

import java.io.File;

import javax.annotation.Nonnull;

/**
 * {@link SecondaryStorageUtils} for a host that does not use removable storage: no slot, no paths.
 */
public class NoOpSDCardStorageUtils implements SecondaryStorageUtils {
    @Override
    public boolean isSDCardSlotPresent() {
        return false;
    }

    @Nonnull
    @Override
    public Optional<File> getExternalStoragePath() {
        return Optional.absent();
    }

    @Nonnull
    @Override
    public Optional<File> getExternalStoragePathIfWritable() {
        return Optional.absent();
    }

    @Nonnull
    @Override
    public Optional<File> getExternalPathForUserDownload() {
        return Optional.absent();
    }

    @Override
    public void onSDCardMounted() {
    }
}
