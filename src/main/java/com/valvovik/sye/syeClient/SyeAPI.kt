package com.valvovik.sye.syeClient

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import com.valvovik.sye.syeClient.exception.SyeException
import com.valvovik.sye.syeClient.playerListeners.IErrorListener

/**
 * Entry point of the live client: loads and initializes the native library once, then makes
 * players.
 */
object SyeAPI {
    private const val NATIVE_LIBRARY = "syeclient"

    /** Key of SyeAPIConfig's settings naming a folder for the native library's logs. */
    const val SETTING_LOG_DIRECTORY = "logDirectory"

    @Volatile
    private var initialized = false

    /**
     * Loads the native library and hands it this app's identity and an HTTP transport. Later calls
     * do nothing.
     */
    @JvmStatic
    @Synchronized
    fun initialize(context: Context) {
        if (initialized) {
            return
        }
        System.loadLibrary(NATIVE_LIBRARY)
        val appVersion = try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        } catch (e: Exception) {
            ""
        }
        val deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        NativeSyeAPI.initialize(context.packageName, appVersion, deviceId, Build.MODEL ?: "",
            Build.VERSION.RELEASE ?: "", "Android", HttpTransportFactory(),
            SyeAPIConfig.get().getString(SETTING_LOG_DIRECTORY))
        initialized = true
    }

    /**
     * Makes a player for the frontends of syeSystem. Unless the config says to continue in the
     * background, the player is stopped when the activity stops.
     *
     * @throws SyeException if initialize has not run
     */
    @JvmStatic
    fun createPlayer(syeSystem: SyeSystem, config: SyePlayerConfig, activity: Activity,
                     errorListener: IErrorListener): ISyePlayer {
        if (!initialized) {
            throw SyeException("SyeAPI.initialize must be called before creating a player")
        }
        val player = SyePlayer(syeSystem, config)
        player.addListener(errorListener)
        if (!config.continuePlaybackInBackground) {
            activity.application.registerActivityLifecycleCallbacks(StopInBackground(activity, player))
        }
        return player
    }

    private class StopInBackground(private val activity: Activity, private val player: ISyePlayer) :
        Application.ActivityLifecycleCallbacks {
        override fun onActivityStopped(a: Activity) {
            if (a === activity) player.stop()
        }

        override fun onActivityDestroyed(a: Activity) {
            if (a === activity) a.application.unregisterActivityLifecycleCallbacks(this)
        }

        override fun onActivityCreated(a: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(a: Activity) {}
        override fun onActivityResumed(a: Activity) {}
        override fun onActivityPaused(a: Activity) {}
        override fun onActivitySaveInstanceState(a: Activity, outState: Bundle) {}
    }
}
