/*
 * onCreate inflates the interstitial layout, wires the back and save buttons, and loads the
 * feature named in the intent. loadFeature starts a fresh ReactRootView for a feature and places
 * it in the content container, sized to fill it. It then sets the title and navigation bar
 * visibility from the params and shows the save button only for "EditChild" and "ChildSettings".
 * Once a feature is loaded, currentFeature takes precedence over the intent extra, so
 * getFeatureName and the save event report the latest loaded feature.
 */
package com.amazon.tahoe.react

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import com.amazon.tahoe.react.application.FreeTimeApplication
import com.amazon.tahoe.react.utils.ReactEvent
import com.facebook.react.ReactRootView

/**
 * Shows a React feature full screen under a navigation bar (back, the feature's title, and a save
 * button for the features that edit entries).
 */
open class FreeTimeReactInterstitialActivity : FreeTimeBaseActivity(), Feature {
    protected var reactRootView: ReactRootView? = null
    private var currentFeature: String? = null

    /**
     * Returns an empty string when neither a loaded feature nor the intent extra is present.
     */
    override fun getFeatureName(): String =
            currentFeature ?: intent?.getStringExtra(NavigationController.FEATURE_NAME_KEY) ?: ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.interstitial_activity)
        requireViewById<Button>(R.id.back_button).setOnClickListener { onBackPressed() }
        // featureName is read at click time, so the event carries the feature loaded last, not the
        // one from the intent.
        requireViewById<Button>(R.id.save_button).setOnClickListener {
            (application as FreeTimeApplication).reactEventEmitter.emit(ReactEvent.SAVE_ENTRIES, featureName)
        }
        loadFeature(featureName, intent?.getBundleExtra(NavigationController.FEATURE_PARAMS_KEY))
    }

    open fun loadFeature(feature: String, params: Bundle?) {
        currentFeature = feature
        val instanceManager = (application as FreeTimeApplication).reactNativeHost.reactInstanceManager
        val rootView = ReactRootView(this).apply { startReactApplication(instanceManager, feature, params) }
        reactRootView = rootView
        // The container is emptied first, so only this root view stays shown.
        setContent(rootView)
        // Must follow the assignment to reactRootView, since setupLayoutParams reads that field;
        // here it runs after the view is added.
        setupLayoutParams()
        updateNavigationBar(params)
        updateSaveButtonVisibility(feature)
    }

    open fun setContent(view: View) {
        val container = requireViewById<ViewGroup>(R.id.feature_content)
        container.removeAllViews()
        container.addView(view)
    }

    fun setupLayoutParams() {
        reactRootView?.layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    fun updateNavigationBar(params: Bundle?) {
        requireViewById<TextView>(R.id.navigation_title).text = params?.getString(TITLE_KEY) ?: ""
        // Null params or a missing key leave the navigation bar visible.
        val hidden = params?.getBoolean(HIDE_NAVIGATION_BAR_KEY, false) ?: false
        requireViewById<View>(R.id.navigation_bar).visibility = if (hidden) View.GONE else View.VISIBLE
    }

    fun updateSaveButtonVisibility(feature: String) {
        // Also updates currentFeature, so calling this alone changes what getFeatureName returns.
        currentFeature = feature
        requireViewById<View>(R.id.save_button).visibility =
                if (SAVE_BUTTON_FEATURES.contains(feature)) View.VISIBLE else View.GONE
    }

    override fun onDestroy() {
        reactRootView?.unmountReactApplication()
        super.onDestroy()
    }

    companion object {
        private const val TITLE_KEY = "title"
        private const val HIDE_NAVIGATION_BAR_KEY = "hideNavigationBar"
        private val SAVE_BUTTON_FEATURES = setOf("EditChild", "ChildSettings")
    }
}
