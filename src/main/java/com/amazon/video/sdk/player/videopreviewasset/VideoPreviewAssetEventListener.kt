package com.amazon.video.sdk.player.videopreviewasset

/**
 * Callback for a [VideoPreviewAssetEvent].
 */
interface VideoPreviewAssetEventListener<in E : VideoPreviewAssetEvent> {
    fun on(event: E)
}
