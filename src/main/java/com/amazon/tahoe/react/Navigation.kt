package com.amazon.tahoe.react

import android.app.Activity
import android.content.Intent
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap

/**
 * Opens a feature by name. A protected feature first asks for the parent's password; then the
 * native screen registered for the feature starts, or, for a React feature, the React screen that
 * its presentation style asks for. The screen gets the extras "featureName" and "featureParams".
 */
class NavigationController(val protectedFeatureManager: ProtectedFeatureManager) {

    fun navigate(activity: Activity, featureName: String, params: ReadableMap?) {
        protectedFeatureManager.handleProfileSwitch(activity, featureName) { result ->
            if (result == AuthenticationResult.GRANTED) {
                activity.startActivity(createIntent(activity, featureName, params))
            }
        }
    }

    fun createIntent(activity: Activity, featureName: String, params: ReadableMap?): Intent {
        val activityClassName = FeatureConfiguration.getFeatureByName(featureName)?.activityClassName
                ?: when (PresentationStyle.parse(params)) {
                    PresentationStyle.INTERSTITIAL_SETTINGS -> INTERSTITIAL_SETTINGS_ACTIVITY
                    PresentationStyle.INTERSTITIAL -> INTERSTITIAL_ACTIVITY
                    else -> REACT_ACTIVITY
                }
        return Intent().setClassName(activity, activityClassName)
                .putExtra(FEATURE_NAME_KEY, featureName)
                .putExtra(FEATURE_PARAMS_KEY, Arguments.toBundle(params))
    }

    companion object {
        const val FEATURE_NAME_KEY = "featureName"
        const val FEATURE_PARAMS_KEY = "featureParams"
        private const val REACT_ACTIVITY = "com.amazon.tahoe.react.FreeTimeReactActivity"
        private const val INTERSTITIAL_ACTIVITY = "com.amazon.tahoe.react.FreeTimeReactInterstitialActivity"
        private const val INTERSTITIAL_SETTINGS_ACTIVITY = "com.amazon.tahoe.react.FreeTimeReactInterstitialSettingsActivity"
    }
}
