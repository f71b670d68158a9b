/*
 * Loads a PlayerSdk once and caches it, giving the SDK config an AuthContextData that carries the
 * Authorization header. Each getPlayerSdk call first restarts the periodic auth-token refresh,
 * then returns the cached SDK or loads a new one. cancelAuthRefresh stops the scheduled refresh
 * until the next getPlayerSdk call.
 */
package com.amazon.tahoe.react.rothko

import android.content.Context
import com.amazon.tahoe.react.auth.MAPOAuthHelper
import com.amazon.tahoe.react.log.Logger
import com.amazon.tahoe.react.utils.Device
import com.amazon.video.sdk.PlayerLoader
import com.amazon.video.sdk.PlayerSdk
import com.amazon.video.sdk.PlayerSdkConfigData
import java.util.concurrent.TimeUnit

class PlayerSdkManager(
        private var context: Context,
        mapOAuthHelper: MAPOAuthHelper,
        private var device: Device) {
    private var playerSdk: PlayerSdk? = null
    /**
     * This instance is passed into the SDK config, so its headers map is the one the refresh
     * updates.
     */
    private val authContextData: AuthContextData = AuthContextData(mapOAuthHelper)

    companion object {
        private const val TAG = "PlayerSdkManager"
        private const val VIDEO_SDK_ROUTE = "q120yw5k3kr9a0"
        private const val PLAYER_SDK_TIMEOUT_IN_MS = 10 * 1000L
    }

    fun cancelAuthRefresh() {
        authContextData.cancelAuthRefresh()
    }

    /**
     * Sets up PlayerSdk and returns.
     */
    fun getPlayerSdk(): PlayerSdk? {
        // Fetch or refresh auth header, authToken
        authContextData.startAuthHeaderRefreshOnCurrentThread()
        if (playerSdk == null) {
            // Blocks the calling thread for up to PLAYER_SDK_TIMEOUT_IN_MS (10 seconds) while the
            // loader completes.
            val observable = PlayerLoader.getSdk(
                    PlayerSdkConfigData(context, authContextData, VIDEO_SDK_ROUTE, device.getDsn()))
            // On timeout or any failure, null is stored, so the next call tries to load again.
            playerSdk = try {
                observable.get(PLAYER_SDK_TIMEOUT_IN_MS, TimeUnit.MILLISECONDS)
            } catch (ex: Exception) {
                Logger.error(TAG, "Failed to retrieve PlayerSDK. Error with $ex")
                null
            }
        }
        return playerSdk
    }
}
