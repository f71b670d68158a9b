/*
 * Supplies a renderer scheme whose availability check always reports available. initialize builds
 * and initializes a DRM framework on the shared context's app context and executor, plus a
 * capability detector and a renderer cleaner. initialize must run before the getters,
 * createRenderer and notifyReset, which otherwise find null fields, and isAvailable must run
 * before getAvailabilityStatus. createRenderer returns one cached renderer when reuse is enabled
 * in the playback config and builds a new one otherwise.
 */
package com.amazon.avod.playback.renderer.tate;

import android.content.Context;

import com.amazon.avod.drm.AndroidDrmFramework;
import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.framework.libraries.LoadableNativeLibrary;
import com.amazon.avod.media.framework.libraries.PlaybackNativeLibrariesLoader;
import com.amazon.avod.media.framework.platform.FileSystem;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.media.playback.support.AvailabilityCode;
import com.amazon.avod.media.playback.support.AvailabilityStatus;
import com.amazon.avod.media.playback.support.DefaultDeviceCapabilityDetector;
import com.amazon.avod.media.playback.support.DeviceCapabilityDetector;
import com.amazon.avod.media.playback.support.DrmFramework;
import com.amazon.avod.media.playback.support.RendererScheme;
import com.amazon.avod.media.playback.support.RendererSchemeOverrides;
import com.amazon.avod.media.playback.support.VideoRenderer;
import com.amazon.avod.playback.capability.DeviceIdentity;
import com.amazon.avod.playback.player.PlaybackConfig;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * OMXIL Renderer implementation of the RendererScheme.
 */
public class OMXILRendererScheme implements RendererScheme {
    private static final RendererSchemeType mRendererSchemeType = RendererSchemeType.OMXIL;
    /**
     * One immutable set, built per scheme instance and returned unchanged by every
     * getNativeLibraries call.
     */
    private final Set<LoadableNativeLibrary> mNativeLibraries =
            ImmutableSet.<LoadableNativeLibrary>of(new OMXILNativeLibrary());

    @Nullable
    private AvailabilityStatus mAvailabilityStatus;

    private AndroidDrmFramework mDrmFramework;
    private DeviceCapabilityDetector mCapabilityDetector;
    private MediaSystemSharedContext mContext;
    /**
     * Last renderer built; kept so createRenderer can hand it out again when reuse is on.
     */
    private OMXILRenderer mRenderer = null;
    private OMXILRendererCleaner mRendererCleaner;

    /**
     * Process-wide config read on every createRenderer call, so a change to the reuse setting
     * applies from the next call.
     */
    private final PlaybackConfig mPlaybackConfig = PlaybackConfig.INSTANCE;

    @Override
    @Nonnull
    public AvailabilityStatus isAvailable(@Nonnull final Context context, @Nonnull final DeviceIdentity deviceIdentity) {
        // This implementation always reports the scheme as available
        mAvailabilityStatus = new AvailabilityStatus(AvailabilityCode.AVAILABLE);
        return mAvailabilityStatus;
    }

    @Override
    public void initialize(@Nonnull final MediaSystemSharedContext mediaSystemSharedContext, @Nonnull final MediaProfiler mediaProfiler,
                           @Nonnull final FileSystem fileSystem, @Nonnull final PlaybackNativeLibrariesLoader playbackNativeLibrariesLoader,
                           @Nonnull final RendererSchemeOverrides overrides) {
        mContext = Preconditions.checkNotNull(mediaSystemSharedContext, "context");
        mDrmFramework = new AndroidDrmFramework(mContext.getAppContext(), mediaProfiler, mContext.getExecutorService());
        mCapabilityDetector = new DefaultDeviceCapabilityDetector(mediaSystemSharedContext);

        // The DRM framework is initialized before the cleaner is created.
        mDrmFramework.initialize();

        mRendererCleaner = new OMXILRendererCleaner();
        mRendererCleaner.initialize();
    }

    @Override
    @Nonnull
    public Set<LoadableNativeLibrary> getNativeLibraries() {
        return mNativeLibraries;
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
        // Reuse needs both the config flag and an earlier renderer, so the first call always
        // builds one; with reuse off, each call replaces the cached reference.
        if (mPlaybackConfig.isRendererReuseEnabled() && mRenderer != null) {
            DLog.logf("Reusing a previously created renderer instance");
        } else {
            DLog.logf("creating a new renderer instance");
            mRenderer = new OMXILRenderer(mContext);
        }
        return mRenderer;
    }

    @Override
    @Nonnull
    public RendererSchemeType getSchemeType() {
        return mRendererSchemeType;
    }

    @Override
    @Nonnull
    public AvailabilityStatus getAvailabilityStatus() {
        // Calling before isAvailable throws IllegalStateException.
        Preconditions.checkState(mAvailabilityStatus != null, "Must call isAvailable() before calling getAvailabilityStatus()");
        return mAvailabilityStatus;
    }

    @Override
    public void notifyReset() {
        // Delegates to the cleaner, so initialize must have run or this throws a
        // NullPointerException.
        mRendererCleaner.notifyReset();
    }
}
