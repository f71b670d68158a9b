package com.amazon.avod.session;

/**
 * Specifies how the associated playbackSession could be retrieved from service.
 */
public enum SessionRetrieverType {
    /**
     * Supports no means for retrieving a playbackSession from service
     */
    NONE,

    /**
     * The playbackSession can be retrieved using a valid RequestId and DeviceConfigurationMonikerId
     */
    DCM,

    /**
     * The playbackSession can be retrieved using cookies obtained during initial
     * attempt to retrieve it.
     */
    COOKIE
};
