package com.amazon.video.sdk.player.videopreviewasset

import com.amazon.video.sdk.player.PlayerFeature

/**
 * Preview images for positions of the playing title; each requested image arrives as a
 * [VideoPreviewAssetEvent.VideoPreviewChange].
 */
interface VideoPreviewAssetFeature : PlayerFeature {
    fun requestVideoPreviewAsset(currentVideoPosition: Long)

    fun <E : VideoPreviewAssetEvent> on(event: Class<E>, callback: VideoPreviewAssetEventListener<E>)

    fun <E : VideoPreviewAssetEvent> once(event: Class<E>, callback: VideoPreviewAssetEventListener<E>)

    fun <E : VideoPreviewAssetEvent> off(event: Class<E>, callback: VideoPreviewAssetEventListener<E>)
}
