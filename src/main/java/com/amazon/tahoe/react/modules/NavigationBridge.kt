package com.amazon.tahoe.react.modules

import com.amazon.tahoe.react.AuthenticationResult
import com.amazon.tahoe.react.FeatureConfiguration
import com.amazon.tahoe.react.FreeTimeReactInterstitialSettingsActivity
import com.amazon.tahoe.react.NavigationController
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap

/**
 * The bridge through which JavaScript opens a feature by name: inside the settings stack the
 * stack pushes or pops a React feature once the protected-feature check grants it; a feature with
 * a native screen, and any feature elsewhere, is opened by the NavigationController.
 */
class NavigationBridge(context: ReactApplicationContext, private val navigationController: NavigationController)
    : ReactContextBaseJavaModule(context) {

    /**
     * A fixed name that differs from the class name; JavaScript refers to it as "Navigation".
     */
    override fun getName() = "Navigation"

    /**
     * Does nothing if no activity is current.
     */
    @ReactMethod
    fun navigate(featureName: String, params: ReadableMap?) {
        val activity = currentActivity ?: return
        if (activity is FreeTimeReactInterstitialSettingsActivity
                && FeatureConfiguration.getFeatureByName(featureName)?.activityClassName == null) {
            navigationController.protectedFeatureManager.handleProfileSwitch(activity, featureName) { result ->
                if (result == AuthenticationResult.GRANTED) {
                    activity.popOrPushToFeature(featureName, params)
                }
            }
        } else {
            navigationController.navigate(activity, featureName, params)
        }
    }
}
