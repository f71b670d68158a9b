package com.amazon.avod.media.framework;

/**
 * A part of the media system that is set up once when the media system initializes.
 */
public interface MediaComponent {
    /**
     * Called once, on the media system's initialization.
     */
    void initialize();
}
