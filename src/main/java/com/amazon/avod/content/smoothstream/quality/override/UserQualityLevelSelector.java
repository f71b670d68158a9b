package com.amazon.avod.content.smoothstream.quality.override;

/**
 * The video quality the user chose in the player, for the USER_SELECTED ABR override.
 */
public interface UserQualityLevelSelector {
    /**
     * @return the highest video bitrate, bits per second, the user wants played.
     */
    int getUserSelectedBitrate();
}
