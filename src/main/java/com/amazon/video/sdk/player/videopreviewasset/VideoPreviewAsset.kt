package com.amazon.video.sdk.player.videopreviewasset

import android.graphics.drawable.Drawable

/**
 * A preview image of the video at a requested position.
 */
interface VideoPreviewAsset {
    val image: Drawable
}
