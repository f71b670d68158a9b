package com.amazon.video.sdk.stream

/**
 * A [StreamGroup] of all the timed text (subtitles/captions) streams for a title
 */
public interface TimedTextStreamGroup : StreamGroup<TimedTextStream> {
    /**
     * Adjust the display of all annotations from the selected stream.
     */
    public fun setTimedTextConfig(timedTextConfig: TimedTextConfig)

    /**
     * if true, shows the timed text captions on the screen.
     */
    public fun showCaptions(value: Boolean)

    /**
     * indicates whether captions are currently displayed on the screen
     */
    public fun isShowingCaptions(): Boolean
}
