/*
 * Names the two features that PlayerSdk.getFeatures can report.
 */
package com.amazon.video.sdk

enum class PlayerSdkFeature {
    Player,
    LocalContentManager,
}
