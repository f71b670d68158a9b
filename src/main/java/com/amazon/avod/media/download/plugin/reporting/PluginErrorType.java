package com.amazon.avod.media.download.plugin.reporting;

/**
 * Why a plugin failed to load its content.
 */
public enum PluginErrorType {
    RUNTIME
}
