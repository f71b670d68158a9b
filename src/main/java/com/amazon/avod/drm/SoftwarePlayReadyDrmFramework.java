package com.amazon.avod.drm;

import android.content.Context;

import com.amazon.avod.drm.playready.PlayReadyException;
import com.amazon.avod.drm.playready.SoftwarePlayReadyInitialization;
import com.amazon.avod.media.framework.error.DrmLicensingException;
import com.amazon.avod.media.framework.error.LicenseError;
import com.amazon.avod.media.framework.libraries.PlaybackNativeLibrariesLoader;
import com.amazon.avod.media.framework.platform.FileSystem;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Stand-in for the software PlayReady DRM framework, a device part that works through the
 * {@link SoftwarePlayReadyNativeLibrary}. Without that library loaded it supports no DRM scheme,
 * so no renderer scheme is chosen for PlayReady through it. This host has no native PlayReady: it
 * holds no licences, and making a licence challenge or taking in a licence response fails.
 */
public class SoftwarePlayReadyDrmFramework extends AndroidDrmFramework {
    private final Context mContext;
    private final FileSystem mFileSystem;
    private final PlaybackNativeLibrariesLoader mLibrariesLoader;
    private volatile boolean mAvailable;

    public SoftwarePlayReadyDrmFramework(@Nonnull final Context context, @Nonnull final FileSystem fileSystem,
            @Nonnull final PlaybackNativeLibrariesLoader librariesLoader) {
        mContext = Preconditions.checkNotNull(context, "context");
        mFileSystem = Preconditions.checkNotNull(fileSystem, "fileSystem");
        mLibrariesLoader = Preconditions.checkNotNull(librariesLoader, "librariesLoader");
    }

    /**
     * Once the native library is loaded, provisions the PlayReady store; without the library (or
     * the store) the framework stays unavailable.
     */
    @Override
    public void initialize() {
        mLibrariesLoader.addLibraryLoadedListener(SoftwarePlayReadyNativeLibrary.class,
                new PlaybackNativeLibrariesLoader.LibraryLoadedListener() {
                    @Override
                    public void onLibraryLoaded(@Nullable final String loadedLibraryPath) {
                        if (loadedLibraryPath == PlaybackNativeLibrariesLoader.NATIVE_LIBRARY_PATH_NOT_LOADED) {
                            DLog.logf("Software PlayReady library not loaded; software PlayReady is unavailable");
                            return;
                        }
                        try {
                            SoftwarePlayReadyInitialization.initialize(mContext, mFileSystem);
                            mAvailable = true;
                        } catch (final PlayReadyException e) {
                            DLog.exceptionf(e, "Software PlayReady store could not be set up; unavailable");
                        }
                    }
                });
    }

    /**
     * @return PlayReady once the native library is loaded, else nothing
     */
    @Nonnull
    @Override
    public List<DrmScheme> getSupportedDrmSchemes() {
        return mAvailable ? ImmutableList.of(DrmScheme.PLAYREADY) : ImmutableList.<DrmScheme>of();
    }

    @Override
    protected void checkUsable() throws DrmLicensingException {
        if (!mAvailable) {
            throw new DrmLicensingException(LicenseError.SOFTWARE_PLAYREADY_INITIALIZATION,
                    "Software PlayReady is not available");
        }
        super.checkUsable();
    }
}
