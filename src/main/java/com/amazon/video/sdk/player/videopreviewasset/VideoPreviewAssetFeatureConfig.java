package com.amazon.video.sdk.player.videopreviewasset;

/**
 * Settings of the {@link VideoPreviewAssetFeature}.
 */
public interface VideoPreviewAssetFeatureConfig {
    /**
     * @return true to load the preview images (trickplay) of the title, which turns the feature on
     */
    boolean getPreloadAssets();
}
