package com.amazon.video.sdk.player.videopreviewasset

/**
 * Sealed, so VideoPreviewChange is the only event type that on, once and off dispatch.
 */
sealed class VideoPreviewAssetEvent {
    /**
     * This is the event that is fired when a new video preview image is ready to be displayed.
     * @property videoPreviewAsset a container for the new image
     */
    data class VideoPreviewChange(val videoPreviewAsset: VideoPreviewAsset) : VideoPreviewAssetEvent()
}
