package com.amazon.avod.playback.renderer.mediacodec;

import android.content.Context;
import android.media.MediaFormat;
import android.os.Build;

import com.amazon.avod.media.drm.MediaDrmSanityEvaluator;
import com.amazon.avod.media.drm.MediaDrmSession;
import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.framework.config.profiles.ThirdPartyProfileName;
import com.amazon.avod.media.framework.libraries.LoadableNativeLibrary;
import com.amazon.avod.media.framework.libraries.PlaybackNativeLibrariesLoader;
import com.amazon.avod.media.framework.platform.FileSystem;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.media.playback.MediaDefaultConfiguration;
import com.amazon.avod.media.playback.support.AvailabilityCode;
import com.amazon.avod.media.playback.support.AvailabilityStatus;
import com.amazon.avod.media.playback.support.DeviceCapabilityDetector;
import com.amazon.avod.media.playback.support.DrmFramework;
import com.amazon.avod.media.playback.support.MediaCodecDeviceCapabilityDetector;
import com.amazon.avod.media.playback.support.RendererScheme;
import com.amazon.avod.media.playback.support.RendererSchemeOverrides;
import com.amazon.avod.media.playback.support.RendererSchemeResolverConfig;
import com.amazon.avod.media.playback.support.VideoRenderer;
import com.amazon.avod.playback.capability.DeviceIdentity;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Renderer scheme that uses the MediaCodec API for playback of video and audio data, and MediaDrm
 * for DRM management.
 */
public class MediaCodecMediaDrmRendererScheme implements RendererScheme {
    private static final RendererSchemeType mRendererSchemeType = RendererSchemeType.MEDIACODEC_MEDIADRM;

    // N.B.: This scheme doesn't (directly) use any native libs
    private final Set<LoadableNativeLibrary> mNativeLibraries = Collections.emptySet();
    /**
     * Null until isAvailable() runs; getAvailabilityStatus() rejects calls before then.
     */
    private AvailabilityStatus mAvailabilityStatus;
    /**
     * These three fields are set only by initialize(), which must run before the getters and
     * createRenderer() that return or use them.
     */
    private MediaSystemSharedContext mContext;
    private MediaDrmSession mDrmFramework;

    private MediaCodecDeviceCapabilityDetector mCapabilityDetector;

    /**
     * Represents the selected source DRM scheme (either PlayReady or Widevine)
     */
    @Nullable
    private DrmScheme mSupportedDrmScheme = null;

    private final MediaDefaultConfiguration mMediaConfig;
    private final RendererSchemeResolverConfig mRendererSchemeResolverConfig;

    /**
     * Constructs a MediaCodecMediaDrmRendererScheme that uses the supplied DRM scheme if
     * non-null, else selects a DRM scheme from the configurations when availability is checked.
     *
     * @param preselectedDrmScheme A non-null DRM scheme, else null to select based on
     *                             the configurations.
     * @param mediaConfig          A configuration whose properties dictate selection of a
     *                             DRM scheme.
     * @param rendererSchemeResolverConfig A configuration whose properties dictate whether
     *                                     new rendering features, e.g. UHD or HDR playback, may
     *                                     be resolved by the element.
     */
    MediaCodecMediaDrmRendererScheme(@Nullable final DrmScheme preselectedDrmScheme,
                                     @Nonnull final MediaDefaultConfiguration mediaConfig,
                                     @Nonnull final RendererSchemeResolverConfig rendererSchemeResolverConfig) {
        mSupportedDrmScheme = preselectedDrmScheme;
        mMediaConfig = Preconditions.checkNotNull(mediaConfig, "mediaConfig");
        mRendererSchemeResolverConfig = Preconditions.checkNotNull(rendererSchemeResolverConfig, "rendererSchemeResolverConfig");
    }

    /**
     * Uses the shared configuration instances and leaves the DRM scheme to be chosen in
     * isAvailable().
     */
    public MediaCodecMediaDrmRendererScheme() {
        this(null, MediaDefaultConfiguration.getInstance(), RendererSchemeResolverConfig.getInstance());
    }

    @Nonnull
    @Override
    public AvailabilityStatus isAvailable(@Nonnull final Context applicationContext, @Nonnull final DeviceIdentity deviceIdentity) {
        // Below KitKat the scheme is rejected without choosing a DRM scheme or running any
        // evaluation.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // Only API level 19 (4.4, KitKat) and above is supported by this scheme
            mAvailabilityStatus = new AvailabilityStatus(AvailabilityCode.UNSUPPORTED_PLATFORM_API_LEVEL);
        } else {
            // The scheme is chosen once. A preselected or earlier choice is kept on later calls.
            // Auto resolution picks Widevine regardless of the Widevine flag.
            if (mSupportedDrmScheme == null) {
                if (mRendererSchemeResolverConfig.isAutoSchemeResolutionEnabled()) {
                    mSupportedDrmScheme = DrmScheme.WIDEVINE;
                } else {
                    mSupportedDrmScheme = mMediaConfig.isWidevineEnabled() ? DrmScheme.WIDEVINE : DrmScheme.PLAYREADY;
                }
            }

            // Cached so getAvailabilityStatus() returns the result of the latest call.
            mAvailabilityStatus = isAvailableForDrmScheme(mSupportedDrmScheme, applicationContext);
        }
        return mAvailabilityStatus;
    }

    @Override
    public void initialize(@Nonnull final MediaSystemSharedContext context,
                           @Nonnull final MediaProfiler profiler,
                           @Nonnull final FileSystem fileSystem,
                           @Nonnull final PlaybackNativeLibrariesLoader libraryLoader,
                           @Nonnull final RendererSchemeOverrides schemeOverrides) {
        mContext = Preconditions.checkNotNull(context, "context");

        // Widevine is forced only when requested and software PlayReady is not also forced.
        mDrmFramework = new MediaDrmSession(schemeOverrides.getForceWidevine() & !schemeOverrides.getForceMediaCodecSwPlayReady());
        mDrmFramework.preLoadMediaDrm();

        // Built after the session exists and is preloaded, since the detector receives that
        // session.
        mCapabilityDetector = new MediaCodecDeviceCapabilityDetector(context, mDrmFramework);
    }

    @Nonnull
    @Override
    public Set<LoadableNativeLibrary> getNativeLibraries() {
        return mNativeLibraries;
    }

    @Override
    public void notifyReset() {
        // No-op
    }

    @Nonnull
    @Override
    public DrmFramework getDrmFramework() {
        return mDrmFramework;
    }

    @Nonnull
    @Override
    public DeviceCapabilityDetector getCapabilityDetector() {
        return mCapabilityDetector;
    }

    @Nonnull
    @Override
    public VideoRenderer createRenderer() {
        return new MediaCodecRenderer(mContext, mDrmFramework, mCapabilityDetector);
    }

    @Nonnull
    @Override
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
     * Evaluation: For the MediaCodec API AAC audio support is mandatory, video is at least AVC.
     * The DRM scheme must then pass the MediaDrm sanity evaluation.
     */
    @Nonnull
    private AvailabilityStatus isAvailableForDrmScheme(@Nonnull final DrmScheme drmScheme, @Nonnull final Context applicationContext) {
        Preconditions.checkNotNull(drmScheme, "drmScheme");
        // Checks run AAC, then AVC, then DRM. The first failure is returned, so a later check
        // never masks an earlier one.
        if (!MediaCodecSanityEvaluator.evaluateDecoderSanity(MediaFormat.MIMETYPE_AUDIO_AAC, false, false)) {
            DLog.warnf("AAC decoder not supported by MediaCodec!");
            return new AvailabilityStatus(AvailabilityCode.AUDIO_CODEC_UNSUPPORTED);
        }

        if (!MediaCodecSanityEvaluator.evaluateDecoderSanity(MediaFormat.MIMETYPE_VIDEO_AVC, true, true)) {
            DLog.warnf("AVC decoder not supported by MediaCodec!");
            return new AvailabilityStatus(AvailabilityCode.VIDEO_AVC_CODEC_UNSUPPORTED);
        }

        AvailabilityStatus drmAvailabilityStatus = MediaDrmSanityEvaluator.evaluateDrmSanity(drmScheme, applicationContext);
        if (!drmAvailabilityStatus.isAvailable()) {
            return drmAvailabilityStatus;
        }

        // A profile is resolved only under auto resolution. Otherwise the DRM status is returned
        // unchanged.
        if (mRendererSchemeResolverConfig.isAutoSchemeResolutionEnabled()) {
            drmAvailabilityStatus = getProfiledAvailabilityStatus(applicationContext, drmAvailabilityStatus.getMaxHdcpLevel());
        }

        return drmAvailabilityStatus;
    }

    @Nonnull
    private AvailabilityStatus getProfiledAvailabilityStatus(@Nonnull final Context applicationContext, final int mediaDrmHdcpLevel) {
        /* Below the minimum HDCP level for HD playback this renderer scheme can't be used */
        if (mediaDrmHdcpLevel < 2) {
            DLog.warnf("MediaDrm HDCP level: %s not sufficient for HD playback!", mediaDrmHdcpLevel);
            return new AvailabilityStatus(AvailabilityCode.HDCP_INSUFFICIENT_SECURITY_LEVEL);
        }

        // Check whether an HEVC decoder is available through MediaCodec
        final boolean isTypeHevcAvailable =
                MediaCodecSanityEvaluator.evaluateDecoderSanity(MediaFormat.MIMETYPE_VIDEO_HEVC, true, true);

        // Determine support for HDR playback on this device; requires HDCP level 5 or higher
        boolean isHdrAvailable = false;
        // HDR needs the config flag, HDCP level 5 or higher and at least one supported HDR format.
        // The format query is skipped when the level is below 5.
        if (mRendererSchemeResolverConfig.isDisplayToneMappingEvaluationEnabled()) {
            isHdrAvailable = mediaDrmHdcpLevel >= 5
                                && !DisplayModeAndToneMappingEvaluator.getSupportedHdrFormats(applicationContext).isEmpty();
        } else {
            DLog.warnf("Display tone mapping evaluation is disabled by config, HDR = None.");
        }

        // Determine support for UHD (on top of HEVC) playback on this device; requires HDCP level 5 or higher
        boolean isUhdAvailable = false;
        if (mRendererSchemeResolverConfig.isDisplayResolutionEvaluationEnabled()) {
            // UHD needs the config flag, a UHD-capable display and decoder, and HDCP level 5 or
            // higher. Both capability queries run before the level is compared.
            isUhdAvailable =
                    DisplayModeAndToneMappingEvaluator.isDisplayUhdCapable(applicationContext)
                            && DisplayModeAndToneMappingEvaluator.isDecoderUhdCapable()
                            && mediaDrmHdcpLevel >= 5;
        } else {
            DLog.warnf("Display resolution evaluation is disabled by config, UHD = false.");
        }

        // Without HEVC the profile is HD, even if HDR or UHD checks passed. UHD alone does not
        // raise HD_HEVC. For example, HDCP level 3 with HEVC yields HD_HEVC, because HDR and UHD
        // both need level 5.
        final ThirdPartyProfileName profile;
        if (isTypeHevcAvailable) {
            if (isHdrAvailable) {
                if (isUhdAvailable) {
                    profile = ThirdPartyProfileName.UHD_HDR;
                } else {
                    profile = ThirdPartyProfileName.HDR;
                }
            } else {
                profile = ThirdPartyProfileName.HD_HEVC;
            }
        } else {
            profile = ThirdPartyProfileName.HD;
        }

        // The HDCP level is carried in the status alongside the profile.
        return new AvailabilityStatus(AvailabilityCode.AVAILABLE, profile, mediaDrmHdcpLevel);
    }
}
