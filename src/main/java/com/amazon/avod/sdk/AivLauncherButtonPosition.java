package com.amazon.avod.sdk;

/**
 * Defines the position of a launcher button.
 */
public enum AivLauncherButtonPosition {
    /** Display the button on the right. */
    RIGHT,
    /** Display the button on the left. */
    LEFT
}
