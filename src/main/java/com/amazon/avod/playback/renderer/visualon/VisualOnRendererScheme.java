/*
 * Plugs the VisualOn renderer into the RendererScheme framework. isAvailable looks for the license
 * asset at the root of the app assets and caches the result, which getAvailabilityStatus returns
 * and which requires isAvailable to have run first. initialize stores the shared context, file
 * system and library loader, and builds the capability detector and a software PlayReady DRM
 * framework. getNativeLibraries, createRenderer and the getters then hand out objects built from
 * that stored state, so they depend on initialize having run.
 */
package com.amazon.avod.playback.renderer.visualon;

import android.content.Context;
import android.content.res.AssetManager;

import com.amazon.avod.drm.SoftwarePlayReadyDrmFramework;
import com.amazon.avod.drm.SoftwarePlayReadyNativeLibrary;
import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.framework.config.profiles.ThirdPartyProfileName;
import com.amazon.avod.media.framework.libraries.LoadableNativeLibrary;
import com.amazon.avod.media.framework.libraries.PlaybackNativeLibrariesLoader;
import com.amazon.avod.media.framework.platform.FileSystem;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.media.playback.support.AvailabilityCode;
import com.amazon.avod.media.playback.support.AvailabilityStatus;
import com.amazon.avod.media.playback.support.DeviceCapabilityDetector;
import com.amazon.avod.media.playback.support.DrmFramework;
import com.amazon.avod.media.playback.support.RendererScheme;
import com.amazon.avod.media.playback.support.RendererSchemeOverrides;
import com.amazon.avod.media.playback.support.VideoRenderer;
import com.amazon.avod.playback.capability.DeviceIdentity;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Implementation of the {@link RendererScheme} interface for the VisualOn renderer.
 */
public class VisualOnRendererScheme implements RendererScheme {

    /**
     * Name looked up among the top-level app assets; if it is absent, the scheme reports the
     * license asset as missing.
     */
    static final String LICENSE_ASSET_FILENAME = "voVidDec.dat";

    private static final RendererSchemeType mRendererSchemeType = RendererSchemeType.VISUAL_ON;

    private final VisualOnRendererType mRendererType;
    /**
     * Null until initialize runs, like the DRM framework, context, loader and file system fields.
     */
    private VisualOnDeviceCapabilityDetector mCapabilityDetector;
    private SoftwarePlayReadyDrmFramework mDrmFramework;
    private AvailabilityStatus mAvailabilityStatus;

    private MediaSystemSharedContext mContext;
    private PlaybackNativeLibrariesLoader mLibrariesLoader;
    private FileSystem mFileSystem;
    


    /**
     * Defaults to the SOFTWARE renderer type.
     */
    public VisualOnRendererScheme() {
        this(VisualOnRendererType.SOFTWARE);
    }

    /**
     * Constructs a VisualOnRendererScheme instance, utilizing the given
     * {@link VisualOnRendererType}.
     *
     * @param rendererType
     *            The VisualOn renderer type implemented by this renderer scheme.
     */
    public VisualOnRendererScheme(@Nonnull final VisualOnRendererType rendererType) {
        mRendererType = Preconditions.checkNotNull(rendererType, "rendererType");
    }

    @Override
    @Nonnull
    public AvailabilityStatus isAvailable(@Nonnull final Context context,
            @Nonnull final DeviceIdentity deviceIdentity) {
        AssetManager assetManager = context.getAssets();

        try {
            // Lists only the root of the assets, so a license file inside a subfolder is not
            // found.
            String[] filesInAssets = assetManager.list("");
            Set<String> assets = ImmutableSet.<String>copyOf(filesInAssets);

            if (assets.contains(LICENSE_ASSET_FILENAME)) {
                // An available scheme is tied to the SD third-party profile.
                mAvailabilityStatus = new AvailabilityStatus(AvailabilityCode.AVAILABLE, ThirdPartyProfileName.SD);
            } else {
                mAvailabilityStatus = new AvailabilityStatus(AvailabilityCode.VISUAL_ON_LICENSE_ASSET_MISSING);
            }

        } catch (final IOException e) {
            // Failing to read the asset list counts as a missing license, not as an error passed
            // to the caller.
            mAvailabilityStatus = new AvailabilityStatus(AvailabilityCode.VISUAL_ON_LICENSE_ASSET_MISSING);
        }

        return mAvailabilityStatus;
    }

    @Override
    public void initialize(@Nonnull final MediaSystemSharedContext context,
            @Nonnull final MediaProfiler profiler,
            @Nonnull final FileSystem fileSystem,
            @Nonnull final PlaybackNativeLibrariesLoader librariesLoader,
            @Nonnull final RendererSchemeOverrides overrides) {
        // Each argument is null-checked and stored; a null throws NullPointerException before any
        // state changes.
        mContext = Preconditions.checkNotNull(context, "context");
        mFileSystem = Preconditions.checkNotNull(fileSystem, "fileSystem");
        mLibrariesLoader = Preconditions.checkNotNull(librariesLoader, "librariesLoader");

        mCapabilityDetector = new VisualOnDeviceCapabilityDetector(mLibrariesLoader);
        mDrmFramework = new SoftwarePlayReadyDrmFramework(context.getAppContext(), mFileSystem, mLibrariesLoader);
        // The DRM framework is initialized right away, so getDrmFramework returns one that is
        // already set up.
        mDrmFramework.initialize();
    }

    @Override
    @Nonnull
    public Set<LoadableNativeLibrary> getNativeLibraries() {
        // Builds new library objects on each call, and the VisualOn library takes the stored
        // context from initialize.
        return ImmutableSet.<LoadableNativeLibrary>of(new VisualOnNativeLibrary(mContext),
                new SoftwarePlayReadyNativeLibrary());
    }

    @Override
    @Nonnull
    public DeviceCapabilityDetector getCapabilityDetector() {
        return mCapabilityDetector;
    }

    @Override
    @Nonnull
    public DrmFramework getDrmFramework() {

        return mDrmFramework;
    }

    @Override
    @Nonnull
    public VideoRenderer createRenderer() {
        // Each call makes a new renderer that shares this scheme's context, renderer type, file
        // system and loader.
        return new VisualOnRenderer(mContext, mRendererType, mFileSystem, mLibrariesLoader);
    }

    @Override
    @Nonnull
    public RendererSchemeType getSchemeType() {
        return mRendererSchemeType;
    }

    @Override
    @Nonnull
    public AvailabilityStatus getAvailabilityStatus() {
        // Throws IllegalStateException if isAvailable has not yet stored a status.
        Preconditions.checkState(mAvailabilityStatus != null, "Must call isAvailable() before "
                + "calling getAvailabilityStatus()");

        return mAvailabilityStatus;
    }

    /**
     * Leaves all state unchanged on reset.
     */
    @Override
    public void notifyReset() {
    }
}
