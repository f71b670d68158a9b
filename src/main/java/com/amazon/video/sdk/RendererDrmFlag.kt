package com.amazon.video.sdk

import com.amazon.video.sdk.PlayerSdkConfig.Companion.RENDERER_DRM_FLAG_MEDIA_CODEC_MEDIA_DRM
import com.amazon.video.sdk.PlayerSdkConfig.Companion.RENDERER_DRM_FLAG_MEDIA_CODEC_SOFTWARE_PLAYREADY
import com.amazon.video.sdk.PlayerSdkConfig.Companion.RENDERER_DRM_FLAG_PLAYREADY
import com.amazon.video.sdk.PlayerSdkConfig.Companion.RENDERER_DRM_FLAG_WIDEVINE

/**
 * Reads the renderer/DRM choices out of [PlayerSdkConfig.rendererDrmFlags].
 */
object RendererDrmFlag {
    fun widevine(flags: Int): Boolean = isSet(flags, RENDERER_DRM_FLAG_WIDEVINE)

    /**
     * MediaCodec with MediaDrm, using Widevine.
     */
    fun mediaCodecWidevine(flags: Int): Boolean =
        isSet(flags, RENDERER_DRM_FLAG_MEDIA_CODEC_MEDIA_DRM or RENDERER_DRM_FLAG_WIDEVINE)

    /**
     * MediaCodec with PlayReady plus the software PlayReady stack (all bits of the combined flag).
     */
    fun mediaCodecSoftwarePlayReady(flags: Int): Boolean =
        isSet(flags, RENDERER_DRM_FLAG_MEDIA_CODEC_SOFTWARE_PLAYREADY)

    /**
     * MediaCodec asked for with neither DRM system named: plays without DRM.
     */
    fun mediaCodecNoDrmOverride(flags: Int): Boolean =
        isSet(flags, RENDERER_DRM_FLAG_MEDIA_CODEC_MEDIA_DRM) &&
            flags and (RENDERER_DRM_FLAG_WIDEVINE or RENDERER_DRM_FLAG_PLAYREADY) == 0

    private fun isSet(flags: Int, bits: Int): Boolean = flags and bits == bits
}
