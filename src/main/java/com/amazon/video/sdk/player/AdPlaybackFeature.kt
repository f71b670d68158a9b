package com.amazon.video.sdk.player

/**
 * Ad playback of the loaded content, when it carries ads.
 */
interface AdPlaybackFeature : PlayerFeature
