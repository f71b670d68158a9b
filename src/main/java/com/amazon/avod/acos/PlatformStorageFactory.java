package com.amazon.avod.acos;

import android.content.Context;

import com.amazon.avod.acos.internal.GenericPlatformStorage;
import com.amazon.avod.acos.internal.PlatformStorage;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

/**
 * Creates the {@link PlatformStorage} the app keeps its files in.
 */
public final class PlatformStorageFactory {
    /**
     * Asks whoever manages the shared storage (e.g. ReadyNow) to free space.
     */
    public interface RequestStorageProxy {
        boolean requestStorage(@Nonnegative long storageBytes, @Nonnull StorageHelper.StorageLocation storageLocation);
    }

    private PlatformStorageFactory() {
    }

    /**
     * @return storage in the app's private folders, shared with no other app.
     */
    @Nonnull
    public static PlatformStorage createNonSharedStorage(@Nonnull final Context context) {
        return GenericPlatformStorage.createPlatformStorage(context);
    }
}
