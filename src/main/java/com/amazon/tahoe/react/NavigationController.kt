/*
 * Builds a factory that turns a feature name and optional parameters into a new React Native root
 * view running that feature.
 */
package com.amazon.tahoe.react

import android.content.Context
import android.view.View

import com.facebook.react.ReactInstanceManager
import com.facebook.react.ReactRootView
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap

/**
 * Every call of the returned function makes a fresh view that shares the one instance manager.
 */
fun reactNativeViewProvider(context: Context, reactInstanceManager: ReactInstanceManager): (String, ReadableMap?) -> View =
        { feature, featureParams ->
            ReactRootView(context).apply {
                startReactApplication(reactInstanceManager, feature, Arguments.toBundle(featureParams))
            }
        }
