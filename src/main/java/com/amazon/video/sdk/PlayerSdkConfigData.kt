/*
 * Bundles what is needed to load the SDK. Only context, authContext, route and deviceId must be
 * given. The rest fall back to the third-party device type, flag value 0, and the default ad and
 * local content configs.
 */
package com.amazon.video.sdk

import android.content.Context
import com.amazon.video.sdk.PlayerSdkConfig.Companion.RENDERER_DRM_FLAG_DEFAULTS
import com.amazon.video.sdk.PlayerSdkConfig.Companion.THIRD_PARTY_ANDROID_DEVICE_TYPE
import com.amazon.video.sdk.content.LocalContentManagerConfig
import com.amazon.video.sdk.content.LocalContentManagerConfigData

/**
 * As a data class, two configs with equal fields compare equal.
 */
data class PlayerSdkConfigData(
    override val context: Context,
    override val authContext: AuthContext,
    override val route: String,
    override val deviceId: String,
    override val deviceTypeId: String = THIRD_PARTY_ANDROID_DEVICE_TYPE,
    override val rendererDrmFlags: Int = RENDERER_DRM_FLAG_DEFAULTS,
    override val adConfig: AdConfig = AdConfigData.defaultConfig,
    override val localContentManagerConfig: LocalContentManagerConfig = LocalContentManagerConfigData.defaultConfig
) :
    PlayerSdkConfig
