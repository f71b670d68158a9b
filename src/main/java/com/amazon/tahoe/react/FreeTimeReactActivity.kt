/*
 * Builds its content view once in onCreate from the feature name and params in the launching
 * intent, using the application's shared React instance manager. The view is kept so onDestroy can
 * unmount it, and pause and destroy are forwarded to that same instance manager.
 */
package com.amazon.tahoe.react

import android.os.Bundle
import android.view.View
import com.amazon.tahoe.react.application.FreeTimeApplication
import com.facebook.react.ReactRootView
import com.facebook.react.bridge.Arguments

/**
 * The launcher screen: shows a React feature (the app's main one unless the intent names another)
 * in a React root view.
 */
class FreeTimeReactActivity : FreeTimeBaseActivity(), Feature {
    private var rootView: View? = null

    /**
     * Falls back to "FreeTime" when there is no intent or no featureName extra.
     */
    override fun getFeatureName(): String =
            intent?.getStringExtra(NavigationController.FEATURE_NAME_KEY) ?: MAIN_FEATURE

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = application as FreeTimeApplication
        // Turns the intent's params bundle into a React map, or null when the extra is missing.
        val params = intent?.getBundleExtra(NavigationController.FEATURE_PARAMS_KEY)?.let { Arguments.fromBundle(it) }
        // The provider call returns a function, which is then invoked with the feature name and
        // params to give the root view.
        val view = reactNativeViewProvider(this, app.reactNativeHost.reactInstanceManager)(featureName, params)
        rootView = view
        setContentView(view)
    }

    override fun onPause() {
        super.onPause()
        (application as FreeTimeApplication).reactNativeHost.reactInstanceManager.onHostPause(this)
    }

    /**
     * The root view is unmounted only when it is a ReactRootView, and this happens before the
     * destroy is forwarded and before super.onDestroy.
     */
    override fun onDestroy() {
        (rootView as? ReactRootView)?.unmountReactApplication()
        (application as FreeTimeApplication).reactNativeHost.reactInstanceManager.onHostDestroy(this)
        super.onDestroy()
    }

    companion object {
        const val MAIN_FEATURE = "FreeTime"
    }
}
