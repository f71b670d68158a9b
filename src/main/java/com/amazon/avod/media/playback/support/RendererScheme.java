package com.amazon.avod.media.playback.support;

import android.content.Context;

import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.framework.libraries.LoadableNativeLibrary;
import com.amazon.avod.media.framework.libraries.PlaybackNativeLibrariesLoader;
import com.amazon.avod.media.framework.platform.FileSystem;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.playback.capability.DeviceIdentity;
import com.amazon.avod.playback.renderer.RendererSchemeType;

import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Defines the API used to access VideoRenderers implemented by the same technology.
 * {@link #initialize(MediaSystemSharedContext, MediaProfiler, FileSystem,
 * PlaybackNativeLibrariesLoader, RendererSchemeOverrides) initialize} must be
 * called before calling {@link #createRenderer()}.
 */
public interface RendererScheme extends ResetObserver {
    /**
     * Initializes library.
     *
     * @param mediaSystemSharedContext System level information
     * @param mediaProfiler Profiler instance
     * @param fileSystem FileSystem abstraction
     * @param libraryLoader LibraryLoader abstraction
     * @param rendererSchemeOverrides {@link RendererSchemeOverrides}
     */
    void initialize(@Nonnull final MediaSystemSharedContext mediaSystemSharedContext,
                    @Nonnull final MediaProfiler mediaProfiler,
                    @Nonnull final FileSystem fileSystem,
                    @Nonnull final PlaybackNativeLibrariesLoader libraryLoader,
                    @Nonnull final RendererSchemeOverrides rendererSchemeOverrides);

    /**
     * This method should bundle the following steps:
     * (1) create a new playback scheme object
     * (2) create a new renderer object that uses the playback scheme object to deliver renderings
     *
     * @return VideoRenderer instance.
     */
    @Nonnull
    VideoRenderer createRenderer();

    /**
     * Set of native libraries required for this renderer scheme.
     */
    @Nonnull
    Set<LoadableNativeLibrary> getNativeLibraries();

    /**
     * Get the corresponding {@link RendererSchemeType RendererSchemeType} which this scheme implements.
     */
    @Nonnull
    RendererSchemeType getSchemeType();

    /**
     * Returns the corresponding {@link DrmFramework DrmFramework} which is supported by this renderer scheme.
     */
    @Nonnull
    DrmFramework getDrmFramework();

    /**
     * Get the corresponding {@link DeviceCapabilityDetector DeviceCapabilityDetector} to detect whether specific device can support this scheme.
     */
    @Nonnull
    DeviceCapabilityDetector getCapabilityDetector();

    /**
     * Checks if this rendering mechanism can be used on the specified device
     *
     * @param context The context for which to determine the status.
     * @param deviceIdentity The identity of the device whose information determines the the status.
     *
     * @return The availability status of this rendering mechanism given a device and a context.
     */
    @Nonnull
    AvailabilityStatus isAvailable(@Nonnull Context context, @Nonnull DeviceIdentity deviceIdentity);

    /**
     * Returns the {@link AvailabilityStatus} from when this scheme was last evaluated for availability with {@link #isAvailable(Context, DeviceIdentity)}
     *
     * @return {@link AvailabilityStatus} The availability status when this scheme was last evaluated
     */
    @Nonnull
    AvailabilityStatus getAvailabilityStatus();
}
