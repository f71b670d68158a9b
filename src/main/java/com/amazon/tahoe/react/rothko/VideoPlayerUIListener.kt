package com.amazon.tahoe.react.rothko

/**
 * Listener to handle any interaction from the player's ui
 */
internal interface VideoPlayerUIListener {
    /**
     * Called when the play/pause button is pressed.
     */
    fun playPauseButtonPressed()

    /**
     * Called when the subtitle button is pressed.
     */
    fun subtitleButtonPressed()

    /**
     * Called when the back button is pressed.
     */
    fun backButtonPressed()

    /**
     * Called when the player's progress bar seek time changes.
     * @param targetTime seek time when seeking is finished
     */
    fun seekToPositionInMS(targetTime: Long, type: VideoSeekType)

    /**
     * Called when the seeker moves so that preview assets can be requested and shown.
     * @param intendedTargetTime seek time while seeking is in progress.
     */
    fun requestVideoPreviewAssets(intendedTargetTime: Long)

    /**
     * Returns the player's current time position.
     */
    fun getPlayerCurrentTimePosition(): Long

    /**
     * Returns the player's end time.
     */
    fun getPlayerEndTime(): Long
}
