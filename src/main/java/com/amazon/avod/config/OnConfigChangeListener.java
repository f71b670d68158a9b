package com.amazon.avod.config;

/**
 * Listener told when configuration values have changed.
 */
public interface OnConfigChangeListener {

    void onConfigChanged();
}
