package com.valvovik.sye.syeClient

/**
 * The <code>SyePlayRequest</code> holds parameters for starting a channel for playback.
 */
class SyePlayRequest {

    /** The id of the channel to play */
    val channelId: String

    /** Should all tracks be cleared from the interface when starting playback. */
    val isShouldClearDisplay : Boolean

    /**
     * Instantiate a new SyePlayRequest.
     * @param channelId The id of the channel to play
     */
    constructor(channelId: String) {
        // The single-argument form defaults to clearing the display.
        this.channelId = channelId
        this.isShouldClearDisplay = true
    }

    /**
     * Instantiate a new SyePlayRequest.
     * @param channelId The id of the channel to play.
     * @param shouldClearDisplay Should all tracks be cleared from the interface when starting playback.
     */
    constructor(channelId: String, shouldClearDisplay : Boolean) {
        this.channelId = channelId
        this.isShouldClearDisplay = shouldClearDisplay
    }
}
