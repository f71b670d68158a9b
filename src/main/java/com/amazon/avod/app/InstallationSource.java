package com.amazon.avod.app;

/**
 * How the video framework came onto the device.
 */
public enum InstallationSource {
    /**
     * Embedded in another app through the player SDK.
     */
    SDK
}
