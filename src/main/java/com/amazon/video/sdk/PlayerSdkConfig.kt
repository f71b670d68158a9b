package com.amazon.video.sdk

import android.content.Context
import com.amazon.video.sdk.content.LocalContentManagerConfig

/**
 * PlayerSdkConfig contains the key information and components require to load the SDK
 */
interface PlayerSdkConfig {
    val context: Context

    val authContext: AuthContext

    val route: String

    val deviceId: String

    val deviceTypeId: String

    val rendererDrmFlags: Int

    val adConfig: AdConfig

    val localContentManagerConfig: LocalContentManagerConfig

    companion object {
        /**
         * The flags are bit values (1, 2, 16) meant to be OR-ed. 0 sets no bit.
         */
        const val RENDERER_DRM_FLAG_DEFAULTS = 0

        const val RENDERER_DRM_FLAG_WIDEVINE = 1

        const val RENDERER_DRM_FLAG_PLAYREADY = 2

        const val RENDERER_DRM_FLAG_MEDIA_CODEC_MEDIA_DRM = 16

        // In addition to using MediaCodec+PlayReady we'll check the software PlayReady stack.
        const val RENDERER_DRM_FLAG_MEDIA_CODEC_SOFTWARE_PLAYREADY = 22

        /**
         * Default device type id for third-party Android devices.
         */
        const val THIRD_PARTY_ANDROID_DEVICE_TYPE = "A1MPSLFC7L5AFK"
    }
}
