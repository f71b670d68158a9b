package com.valvovik.sye.syeClient.video.listener

/**
 * Told when the size of the decoded video changes.
 */
interface VideoStreamListener {
    fun onVideoStreamSizeChanged(width: Int, height: Int)
}
