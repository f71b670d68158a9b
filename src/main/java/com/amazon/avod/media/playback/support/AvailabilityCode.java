package com.amazon.avod.media.playback.support;

/**
 * Whether a playback capability (renderer scheme, DRM, codec) is available on this device, and if
 * not, why not.
 */
public enum AvailabilityCode {
    AVAILABLE,
    UNSUPPORTED_PLATFORM_API_LEVEL,
    AUDIO_CODEC_UNSUPPORTED,
    VIDEO_AVC_CODEC_UNSUPPORTED,
    PLAYREADY_DRM_SCHEME_UNSUPPORTED,
    WIDEVINE_DRM_SCHEME_UNSUPPORTED,
    DRM_UNPROVISIONED,
    DRM_INSUFFICIENT_SECURITY_LEVEL,
    DRM_SANITY_FAILURE,
    DRM_SANITY_TIMEOUT,
    DISPLAY_INSUFFICIENT_SECURITY_FLAGS,
    HDCP_INSUFFICIENT_SECURITY_LEVEL,
    VISUAL_ON_LICENSE_ASSET_MISSING
}
