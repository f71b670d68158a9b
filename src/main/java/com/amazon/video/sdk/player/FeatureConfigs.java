package com.amazon.video.sdk.player;

import com.amazon.video.sdk.player.videopreviewasset.VideoPreviewAssetFeatureConfig;
import com.amazon.video.sdk.stream.StreamFeatureConfig;

/**
 * Settings of the optional player features, given with the {@link PlayerConfig}. Either may be
 * null: the feature then runs with its defaults (preview assets off, no stream preferences).
 */
public interface FeatureConfigs {
    VideoPreviewAssetFeatureConfig getVideoPreviewAsset();

    StreamFeatureConfig getStream();
}
