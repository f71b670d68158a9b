/*
 * Immutable VideoPreviewAsset holding one preview image as a Drawable.
 */
package com.amazon.video.sdk.player.videopreviewasset

import android.graphics.drawable.Drawable

data class VideoPreviewAssetData(override val image: Drawable) : VideoPreviewAsset
