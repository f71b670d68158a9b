package com.amazon.video.sdk.player

/**
 * Marker for the features a [Player] hands out (streams, volume, ads ...).
 */
interface PlayerFeature
