package com.amazon.tahoe.react

import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils

import com.amazon.tahoe.react.application.FreeTimeApplication
import com.amazon.tahoe.react.utils.runOnMainThread
import com.facebook.react.ReactRootView
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap

/**
 * Responsible for creating the ReactRootView and loading the FreeTime Settings.
 * Acts as an intermediary between RN views and their navigational process.
 */
class FreeTimeReactInterstitialSettingsActivity : FreeTimeReactInterstitialActivity() {
    /**
     * Navigation history, oldest first. The last entry is the visible feature, and each entry
     * keeps its own ReactRootView so going back can reuse it.
     */
    private val featureStack = mutableListOf<RenderedFeature>()
    private lateinit var activeFeatureHeartBeatHandler: ActiveFeatureHeartBeatHandler

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activeFeatureHeartBeatHandler = (application as FreeTimeApplication).activeFeatureHeartBeatHandler
    }

    /**
     * Takes a feature and checks if it is already rendered.
     * If it is, then the user has navigated backwards so pop back from that feature.
     * If not, navigate forwards with the new feature.
     *
     * @param feature the feature (x-page) that you are navigating to.
     * @param params needed to render the feature.
     */
    fun popOrPushToFeature(feature: String, params: ReadableMap?) {
        runOnMainThread(Runnable {
            // Revisiting a feature already in the stack pops it and everything above it, then
            // renders it fresh on top, so a feature never appears twice.
            if (containsFeature(feature)) {
                popToFeature(feature)
            }

            loadFeature(feature, Arguments.toBundle(params))
            applyBaseStyles()
            activeFeatureHeartBeatHandler.emitActiveFeatureHeartBeat(feature, params)
        })

    }

    /**
     * Loads the feature by way of rendering the ReactRootView.
     * Also requests the App Rate dialogue to appear for the app store.
     *
     * @param feature the feature being loaded
     * @param params the information needed to load the feature.
     */
    override fun loadFeature(feature: String, params: Bundle?) {
        (application as FreeTimeApplication)
            .rateAppManager
            .requestAppRate(this)

        super.loadFeature(feature, params)

        // Records the root view that is current after the super call; nothing is recorded if it is
        // null.
        reactRootView?.run {
            featureStack.add(RenderedFeature(feature, params, this))
        }
    }

    override fun onBackPressed() {
        // With one feature left, back leaves the activity; otherwise the top entry is dropped and
        // the one beneath is shown again.
        when (featureStack.size) {
            1 -> super.onBackPressed()
            else -> {
                featureStack.remove(featureStack.last())
                popToLastFeatureInStack()
                // re-emit that the last feature has been loaded.
                featureStack.last().run {
                    // The params were stored as a Bundle, so they are converted back to a map for
                    // the heartbeat.
                    activeFeatureHeartBeatHandler.emitActiveFeatureHeartBeat(this.feature, this.params?.let { Arguments.fromBundle(it) })
                }
            }
        }
    }

    // Content set without a flag is treated as forward navigation
    override fun setContent(view: View) {
        setContent(view, backNavigation = false)
    }

    /**
     * Sets content on Feature Content view and specifies whether loading should behave forwards or backwards.
     */
    fun setContent(view: View, backNavigation: Boolean) {
        val container = findViewById<ViewGroup>(R.id.feature_content)!!
        // The first feature in the stack gets no animation.
        if (!featureStack.isEmpty()) {
            animate(view, container, backNavigation)
        }
        container.addView(view)
    }

    private fun containsFeature(feature: String): Boolean =
            featureStack.any { it.feature == feature }

    private fun popToFeature(feature: String) {
        // Removes the entries above the target and then the target itself. If the target is
        // absent, the stack ends up empty.
        while (featureStack.isNotEmpty() && feature != featureStack.last().feature) {
            removeAndUnmountLatestFeature()
        }
        removeAndUnmountLatestFeature()
    }

    private fun removeAndUnmountLatestFeature() {
        if (featureStack.isNotEmpty()) {
            featureStack.last().view.unmountReactApplication()
            featureStack.remove(featureStack.last())
        }
    }

    private fun popToLastFeatureInStack() {
        // Unmounts the outgoing root view before the stored view of the previous feature replaces
        // it.
        this@FreeTimeReactInterstitialSettingsActivity.reactRootView?.unmountReactApplication()

        val lastFeature = featureStack.last()
        reactRootView = lastFeature.view
        setContent(lastFeature.view, backNavigation = true)
        applyBaseStyles()
        updateNavigationBar(lastFeature.params)
        updateSaveButtonVisibility(lastFeature.feature)
    }

    private fun animate(view: View, container: ViewGroup, backNavigation: Boolean) {
        if (backNavigation) {
            backNavigationAnimation(container)
        } else {
            forwardNavigationAnimation(view, container)
        }
    }

    private fun backNavigationAnimation(container: ViewGroup) {
        // Back navigation slides the outgoing child (index 0) out to the right. It is removed at
        // once, before the previous view is added.
        val animation = AnimationUtils.makeOutAnimation(this, true)
        val view = container.getChildAt(0)
        view.startAnimation(animation)
        container.removeViewAt(0)
    }

    private fun forwardNavigationAnimation(view: View, container: ViewGroup) {
        // Forward navigation slides the new view in from the right. The old child at index 0 stays
        // until the animation ends, so both are visible during the transition.
        val animation = AnimationUtils.makeInAnimation(this, false)
                .apply {
                    setAnimationListener(object : Animation.AnimationListener {
                        override fun onAnimationStart(animation: Animation?) {}
                        override fun onAnimationRepeat(animation: Animation?) {}

                        override fun onAnimationEnd(animation: Animation?) {
                            container.removeViewAt(0)
                        }
                    })
                }
        view.startAnimation(animation)
    }

    private fun applyBaseStyles() {
        setupLayoutParams()
        // Each rendered root view gets a white background and is invalidated so it redraws with
        // it.
        val white = ContextCompat.getColor(applicationContext, android.R.color.white)

        reactRootView?.run {
            setBackgroundColor(white)
        }

        reactRootView?.invalidate()
    }

    /**
     * Data Holder Class for ReactRootViews and params.
     */
    private data class RenderedFeature(val feature: String, val params: Bundle?, val view: ReactRootView)
}
