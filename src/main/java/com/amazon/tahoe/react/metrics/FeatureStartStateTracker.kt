package com.amazon.tahoe.react.metrics

import com.amazon.tahoe.react.modules.AppStartState

import java.util.HashMap

object FeatureStartStateTracker {

    /**
     * While this is null, every start state falls back to "FTUE".
     */
    var appStartState: AppStartState? = null

    /* A memory state that holds when a feature has been loaded before. */
    private val loadedFeatures = HashMap<String, String>()

    /**
     * Adds a feature to the loadedFeatures memory, so when we check the state later we know if this
     * is the first time the feature has been run in this session.
     *
     * @param feature The feature to track the loaded state of.
     * @param item The item associated with the feature to track the state of.
     */
    fun onFeatureLoaded(feature: String, item: String = feature) {
        val key = createKey(feature, item)
        // The first load of a pair takes the app start state. Every later load marks it "WARM".
        if (loadedFeatures.containsKey(key)) {
            loadedFeatures[key] = "WARM"
        } else {
            val defaultState = appStartState?.startState ?: "FTUE"
            loadedFeatures[key] = defaultState
        }
    }

    /**
     * Retrieves a feature's state even if the app was a warm start.
     *
     * @param feature The feature to look up.
     * @param item The item to look up.
     * @return The metric state for the feature.
     */
    fun getFeatureStartState(feature: String, item: String = feature): String {
        val defaultState = appStartState?.startState ?: "FTUE"
        // A pair never loaded reports the app start state, or "FTUE" when none is set.
        return loadedFeatures[createKey(feature, item)] ?: defaultState
    }

    private fun createKey(feature: String, item: String): String {
        // With the item defaulting to the feature, "Home" gives "Home:Home".
        return "$feature:$item"
    }
}
