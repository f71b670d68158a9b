package com.amazon.avod.drm;

import android.content.Context;

import com.amazon.avod.drm.playready.PlayReadyException;
import com.amazon.avod.drm.playready.SoftwarePlayReadyInitialization;
import com.amazon.avod.media.framework.error.DrmLicensingException;
import com.amazon.avod.media.framework.error.LicenseError;
import com.amazon.avod.media.framework.libraries.PlaybackNativeLibrariesLoader;
import com.amazon.avod.media.framework.platform.FileSystem;
import com.amazon.avod.media.playback.support.DrmFramework;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.drm.DrmSecurityLevel;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Stand-in for the software PlayReady DRM framework, a device part that works through the
 * {@link SoftwarePlayReadyNativeLibrary}. Without that library loaded it supports no DRM scheme,
 * so no renderer scheme is chosen for PlayReady through it. This host has no native PlayReady: it
 * holds no licences, and making a licence challenge or taking in a licence response fails.
 */
public class SoftwarePlayReadyDrmFramework implements DrmFramework {
    private final Context mContext;
    private final FileSystem mFileSystem;
    private final PlaybackNativeLibrariesLoader mLibrariesLoader;
    private volatile boolean mAvailable;
    private volatile boolean mDrmClientCallsEnabled = true;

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
    public boolean supportsChallengeReplay() {
        return false;
    }

    @Nonnull
    @Override
    public byte[] generateLicenseChallenge(@Nonnull final String initData, @Nonnull final DrmScheme drmScheme,
            final boolean immediatePlayback) throws DrmLicensingException {
        checkUsable();
        throw new DrmLicensingException(LicenseError.GENERATE_CHALLENGE_FAILURE, "No software PlayReady on this host");
    }

    @Nonnull
    @Override
    public String processLicenseResponse(@Nonnull final String licenseResponse, @Nonnull final DrmScheme drmScheme,
            final boolean immediatePlayback) throws DrmLicensingException {
        checkUsable();
        throw new DrmLicensingException(LicenseError.PROCESS_RESPONSE_FAILURE, "No software PlayReady on this host");
    }

    /**
     * @return null: no licences are held
     */
    @Nullable
    @Override
    public Map<String, Object> getRights(@Nonnull final String protectionHeader, @Nullable final String keySetIdAsBase64,
            @Nonnull final DrmScheme drmScheme, final boolean immediatePlayback) throws DrmLicensingException {
        checkUsable();
        return null;
    }

    @Override
    public void removeRights(@Nonnull final String protectionHeader, @Nullable final String keySetIdAsBase64,
            @Nonnull final DrmScheme drmScheme) throws DrmLicensingException {
        checkUsable();
    }

    @Override
    public void removeAllRights(@Nonnull final Set<String> offlineKeyIdSet) throws DrmLicensingException {
        checkUsable();
    }

    /**
     * There is no session to close.
     */
    @Override
    public boolean shutdownSession() {
        return mDrmClientCallsEnabled;
    }

    @Override
    public void disableDrmClientCalls() {
        mDrmClientCallsEnabled = false;
    }

    @Override
    public void enableDrmClientCalls() {
        mDrmClientCallsEnabled = true;
    }

    @Override
    public boolean areDrmClientCallsEnabled() {
        return mDrmClientCallsEnabled;
    }

    @Nonnull
    @Override
    public DrmScheme getCurrentDrmScheme() {
        return DrmScheme.PLAYREADY;
    }

    @Nonnull
    @Override
    public DrmSecurityLevel getDrmSecurityLevel() {
        return DrmSecurityLevel.UNKNOWN;
    }

    protected void checkUsable() throws DrmLicensingException {
        if (!mAvailable) {
            throw new DrmLicensingException(LicenseError.SOFTWARE_PLAYREADY_INITIALIZATION,
                    "Software PlayReady is not available");
        }
        if (!mDrmClientCallsEnabled) {
            throw new DrmLicensingException(LicenseError.AIV_DRM_FRAMEWORK_BUSY, "DRM client calls are disabled");
        }
    }
}
