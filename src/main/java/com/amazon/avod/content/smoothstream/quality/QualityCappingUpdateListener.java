package com.amazon.avod.content.smoothstream.quality;

/**
 * Told when the high-frame-rate bitrate or resolution caps change.
 */
public interface QualityCappingUpdateListener {
    void update();
}
