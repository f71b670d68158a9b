package com.amazon.avod.media.drm;

import android.content.Context;

import com.amazon.avod.drm.SoftwarePlayReadyDrmFramework;
import com.amazon.avod.media.framework.error.DrmLicensingException;
import com.amazon.avod.media.framework.error.LicenseError;
import com.amazon.avod.media.framework.libraries.PlaybackNativeLibrariesLoader;
import com.amazon.avod.media.framework.platform.FileSystem;
import com.amazon.avod.playback.drm.DrmScheme;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The software PlayReady framework as a {@link DrmSession} for the MediaCodec renderer. Like the
 * framework it stands in for the native library: it holds no licences, so no decryption session
 * can be opened.
 */
public class SoftwarePlayReadyDrmSession extends SoftwarePlayReadyDrmFramework implements DrmSession {
    public SoftwarePlayReadyDrmSession(@Nonnull final Context context, @Nonnull final FileSystem fileSystem,
            @Nonnull final PlaybackNativeLibrariesLoader librariesLoader) {
        super(context, fileSystem, librariesLoader);
    }

    @Nonnull
    @Override
    public DrmCryptoSession openDrmCryptoSession(@Nonnull final byte[] initData, @Nullable final byte[] playbackKeyId,
            @Nullable final byte[] offlineKeyId, @Nullable final String keySetIdAsBase64,
            @Nonnull final DrmScheme drmScheme) throws DrmLicensingException {
        checkUsable();
        throw new DrmLicensingException(LicenseError.NO_LICENSE_AVAILABLE, "No software PlayReady licence on this host");
    }
}
