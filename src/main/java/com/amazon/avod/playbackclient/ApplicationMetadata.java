package com.amazon.avod.playbackclient;

/**
 * Metadata an application hosting the player reports about itself.
 */
public interface ApplicationMetadata {
    /**
     * @return the name of the application's top-level client
     */
    String topLevelClient();
}
