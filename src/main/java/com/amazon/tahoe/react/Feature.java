package com.amazon.tahoe.react;

/**
 * A screen that shows one feature of the app, known by its feature name.
 */
public interface Feature {
    String getFeatureName();
}
