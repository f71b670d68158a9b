package com.amazon.avod.media.playback.support;

/**
 * Whether content is watched while it streams or after it has been downloaded.
 */
public enum ConsumptionType {
    Streaming,
    Download
}
