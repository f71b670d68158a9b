package com.amazon.video.sdk

/**
 * Marker for everything a [PlayerSdk] hands out: the Player and the LocalContentManager.
 */
interface Feature
