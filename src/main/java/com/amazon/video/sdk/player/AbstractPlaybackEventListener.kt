/*
 * Provides one shared PlaybackEventListener whose five callbacks ignore their arguments and return
 * at once, for places that need a listener but have nothing to react to.
 */
package com.amazon.video.sdk.player

import com.amazon.avod.media.error.MediaErrorCode
import com.amazon.avod.media.playback.PlaybackDataSource
import com.amazon.avod.playback.PlaybackEventListener

/**
 * No-op implementation of [PlaybackEventListener]
 */
object AbstractPlaybackEventListener : PlaybackEventListener
{
    override fun onCompletion()
    {
    }

    override fun onError(errorCode: MediaErrorCode?)
    {
    }

    override fun onPrepared(dataSource: PlaybackDataSource?)
    {
    }

    override fun onStarted(dataSource: PlaybackDataSource)
    {
    }

    override fun onTerminated()
    {
    }
}
