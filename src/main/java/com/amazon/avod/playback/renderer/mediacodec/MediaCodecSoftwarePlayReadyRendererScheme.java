/*
 * A RendererScheme that decodes with MediaCodec and protects content with a software PlayReady DRM
 * session. The outer class adds only an API-level gate in isAvailable and its own copy of the
 * availability status. Every other method forwards to one shared nested instance. That instance
 * checks the AAC and AVC decoders, builds the DRM session and capability detector in initialize,
 * and creates renderers from them. Callers must call isAvailable before getAvailabilityStatus, and
 * initialize before the getters that return the DRM framework, the capability detector or a new
 * renderer.
 */
package com.amazon.avod.playback.renderer.mediacodec;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaFormat;
import android.os.Build;

import com.amazon.avod.drm.SoftwarePlayReadyNativeLibrary;
import com.amazon.avod.media.drm.SoftwarePlayReadyDrmSession;
import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.framework.config.profiles.ThirdPartyProfileName;
import com.amazon.avod.media.framework.libraries.LoadableNativeLibrary;
import com.amazon.avod.media.framework.libraries.PlaybackNativeLibrariesLoader;
import com.amazon.avod.media.framework.platform.FileSystem;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.media.playback.MediaCodecEnumerator;
import com.amazon.avod.media.playback.support.AvailabilityCode;
import com.amazon.avod.media.playback.support.AvailabilityStatus;
import com.amazon.avod.media.playback.support.DeviceCapabilityDetector;
import com.amazon.avod.media.playback.support.DrmFramework;
import com.amazon.avod.media.playback.support.MediaCodecDeviceCapabilityDetector;
import com.amazon.avod.media.playback.support.RendererScheme;
import com.amazon.avod.media.playback.support.RendererSchemeOverrides;
import com.amazon.avod.media.playback.support.VideoRenderer;
import com.amazon.avod.playback.capability.DeviceIdentity;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A {@link RendererScheme} implementation.
 */
public class MediaCodecSoftwarePlayReadyRendererScheme implements RendererScheme {

    /**
     * Null until isAvailable runs; getAvailabilityStatus relies on it having been set.
     */
    @Nullable
    private AvailabilityStatus mAvailabilityStatus;
    
    @Override
    @Nonnull
    public AvailabilityStatus isAvailable(@Nonnull final Context context,
                                          @Nonnull final DeviceIdentity deviceIdentity) {
        
        // JELLY_BEAN_MR2 is API 18; only isAvailable applies this gate, while the other methods
        // forward without it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mAvailabilityStatus = new AvailabilityStatus(AvailabilityCode.UNSUPPORTED_PLATFORM_API_LEVEL);
        } else {
            // The code for MediaCodecRendererSchemeApi17 has been kept apart, so this call is safe
            mAvailabilityStatus = MediaCodecRendererSchemeApi17.INSTANCE.isAvailable(context, deviceIdentity);
        }
        
        return mAvailabilityStatus;
    }

    @Override
    public void initialize(@Nonnull final MediaSystemSharedContext mediaSystemSharedContext,
                           @Nonnull final MediaProfiler mediaProfiler,
                           @Nonnull final FileSystem fileSystem,
                           @Nonnull final PlaybackNativeLibrariesLoader nativeLibrariesLoader,
                           @Nonnull final RendererSchemeOverrides schemeOverrides) {
        
        // The code for MediaCodecRendererSchemeApi17 has been kept apart, so this call is safe
        MediaCodecRendererSchemeApi17.INSTANCE.initialize(mediaSystemSharedContext, mediaProfiler, fileSystem,
                                                          nativeLibrariesLoader, schemeOverrides);
    }

    @Override
    @Nonnull
    public Set<LoadableNativeLibrary> getNativeLibraries() {
        // The code for MediaCodecRendererSchemeApi17 has been kept apart, so this call is safe
        return MediaCodecRendererSchemeApi17.INSTANCE.getNativeLibraries();
    }

    @Override
    @Nonnull
    public DrmFramework getDrmFramework() {
        // The code for MediaCodecRendererSchemeApi17 has been kept apart, so this call is safe
        return MediaCodecRendererSchemeApi17.INSTANCE.getDrmFramework();
    }

    @Override
    @Nonnull
    public DeviceCapabilityDetector getCapabilityDetector() {
        // The code for MediaCodecRendererSchemeApi17 has been kept apart, so this call is safe
        return MediaCodecRendererSchemeApi17.INSTANCE.getCapabilityDetector();
    }

    @Override
    @Nonnull
    public VideoRenderer createRenderer() {
        // The code for MediaCodecRendererSchemeApi17 has been kept apart, so this call is safe
        return MediaCodecRendererSchemeApi17.INSTANCE.createRenderer();
    }

    @Override
    @Nonnull
    public RendererSchemeType getSchemeType() {
        // The code for MediaCodecRendererSchemeApi17 has been kept apart, so this call is safe
        return MediaCodecRendererSchemeApi17.INSTANCE.getSchemeType();
    }

    @Override
    @Nonnull
    public AvailabilityStatus getAvailabilityStatus() {
        // Throws IllegalStateException when isAvailable has not been called on this outer
        // instance.
        Preconditions.checkState(mAvailabilityStatus != null, "Must call isAvailable() before calling getAvailabilityStatus()");
        return mAvailabilityStatus;
    }

    @Override
    public void notifyReset() {
        // The code for MediaCodecRendererSchemeApi17 has been kept apart, so this call is safe
        MediaCodecRendererSchemeApi17.INSTANCE.notifyReset();
    }

    /**
     * A single static instance serves every outer instance, so initialize on any of them replaces
     * the session, detector and context that all of them use.
     */
    private static class MediaCodecRendererSchemeApi17 implements RendererScheme {

        /**
         * Created when the class loads, so the state below lives as long as the class.
         */
        private static final MediaCodecRendererSchemeApi17 INSTANCE = new MediaCodecRendererSchemeApi17();
        private static final RendererSchemeType mRendererSchemeType = RendererSchemeType.MEDIACODEC_SOFTWAREPLAYREADY;

        /**
         * These three fields are null until initialize runs.
         */
        private SoftwarePlayReadyDrmSession mDrmFramework;
        private MediaCodecDeviceCapabilityDetector mCapabilityDetector;
        private MediaSystemSharedContext mContext;

        @Nullable
        private AvailabilityStatus mAvailabilityStatus;

        /* MediaCodecRendererSchemeApi17 requires API level 18 */
        @SuppressLint("NewApi")
        @Nonnull
        @Override
        public AvailabilityStatus isAvailable(@Nonnull final Context context,
                                              @Nonnull final DeviceIdentity deviceIdentity) {

            // Audio is checked first, so a device failing both checks reports
            // AUDIO_CODEC_UNSUPPORTED; both checks ask for non-secure SD decoding.
            if (!MediaCodecSanityEvaluator.evaluateDecoderSanity(MediaFormat.MIMETYPE_AUDIO_AAC, false /*requiresSecureDecoder*/, false)) {
                mAvailabilityStatus = new AvailabilityStatus(AvailabilityCode.AUDIO_CODEC_UNSUPPORTED);
                return mAvailabilityStatus;
            }

            if (!MediaCodecSanityEvaluator.evaluateDecoderSanity(MediaFormat.MIMETYPE_VIDEO_AVC, false /*requiresSecureDecoder*/, false)) {
                mAvailabilityStatus = new AvailabilityStatus(AvailabilityCode.VIDEO_AVC_CODEC_UNSUPPORTED);
                return mAvailabilityStatus;
            }
            
            // The scheme is only offered with the SD profile, which matches the SD-only checks
            // above.
            mAvailabilityStatus = new AvailabilityStatus(AvailabilityCode.AVAILABLE, ThirdPartyProfileName.SD_MEDIACODEC_SOFTWARE_PLAYREADY);
            return mAvailabilityStatus;
        }

        private final MediaCodecEnumerator mCodecEnumerator = MediaCodecEnumerator.getInstance();

        /**
         * A fixed one-library set, returned as is by getNativeLibraries.
         */
        private final Set<LoadableNativeLibrary> mNativeLibraries = ImmutableSet.of(new SoftwarePlayReadyNativeLibrary());

        @SuppressLint("NewApi")
        @Override
        public void initialize(@Nonnull final MediaSystemSharedContext mediaSystemSharedContext,
                               @Nonnull final MediaProfiler mediaProfiler,
                               @Nonnull final FileSystem fileSystem,
                               @Nonnull final PlaybackNativeLibrariesLoader nativeLibrariesLoader,
                               @Nonnull final RendererSchemeOverrides schemeOverrides) {
            // Stored for createRenderer; a null context fails here before any DRM setup.
            mContext = Preconditions.checkNotNull(mediaSystemSharedContext, "context");
            
            // The detector receives the session before the session's own initialize call runs.
            mDrmFramework = new SoftwarePlayReadyDrmSession(mediaSystemSharedContext.getAppContext(), fileSystem, nativeLibrariesLoader);
            mCapabilityDetector = new MediaCodecDeviceCapabilityDetector(mediaSystemSharedContext, mDrmFramework);
            mDrmFramework.initialize();
        }

        @Nonnull
        @Override
        public Set<LoadableNativeLibrary> getNativeLibraries() {
            return mNativeLibraries;
        }

        @Override
        @Nonnull
        public DrmFramework getDrmFramework() {
            return mDrmFramework;
        }

        @Override
        @Nonnull
        public DeviceCapabilityDetector getCapabilityDetector() {
            return mCapabilityDetector;
        }

        @SuppressLint("NewApi")
        @Nonnull
        @Override
        public VideoRenderer createRenderer() {
            // Each call makes a new renderer that shares the one session and detector; before
            // initialize these arguments are null.
            return new MediaCodecRenderer(mContext, mDrmFramework, mCapabilityDetector);
        }

        @Override
        @Nonnull
        public RendererSchemeType getSchemeType() {
            return mRendererSchemeType;
        }

        @Nonnull
        @Override
        public AvailabilityStatus getAvailabilityStatus() {
            Preconditions.checkState(mAvailabilityStatus != null, "Must call isAvailable() before calling getAvailabilityStatus()");
            return mAvailabilityStatus;
        }

        /**
         * Nothing is reset here, so the outer notifyReset has no effect.
         */
        @Override
        public void notifyReset() {
        }
    }


}
