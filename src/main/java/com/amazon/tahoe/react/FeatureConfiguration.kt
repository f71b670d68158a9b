package com.amazon.tahoe.react

/**
 * The features shown by native screens, with the activity that shows each. Every other feature
 * name is a React feature. startOobeOnFailure tells whether a failure on the feature sends the
 * user back to the start of the setup flow.
 */
enum class FeatureConfiguration(val featureName: String, val activityClassName: String?, val startOobeOnFailure: Boolean) {
    WELCOME_SCREEN("WelcomeScreen", null, true),
    VIDEO_PLAYER("VideoPlayer", "com.amazon.tahoe.react.aiv.AivWebViewActivity", false),
    ROTHKO_VIDEO_PLAYER("RothkoVideoPlayer", "com.amazon.tahoe.react.rothko.VideoPlayerActivity", false),
    WEB_VIDEO_PLAYER("WebVideoPlayer", "com.amazon.tahoe.react.youtube.YoutubeVideoPlayerActivity", false),
    YJ_READER("YJReader", "com.amazon.tahoe.react.yjreader.YJReaderWebViewActivity", false),
    WEB_GAME("WebGame", "com.amazon.tahoe.react.webview.WebGameActivity", false),
    SIMPLE_WEB_VIEW("SimpleWebView", "com.amazon.tahoe.react.webview.SimpleWebViewActivity", false),
    CAMERA("Camera", "com.amazon.tahoe.react.camera.CameraActivity", false),
    FEEDBACK("Feedback", "com.amazon.tahoe.react.feedback.FeedbackWebViewActivity", false),
    PARENT_DASHBOARD("ParentDashboard", "com.amazon.tahoe.react.parentdashboard.ParentDashboardWebViewActivity", false),
    MANAGE_PROFILE("ManageProfile", "com.amazon.tahoe.react.manageprofiles.ManageProfileWebViewActivity", false),
    MANAGE_SUBSCRIPTION("ManageSubscription", "com.amazon.tahoe.react.ManageSubscriptionWebViewActivity", false),
    ONE_CLICK("OneClick", "com.amazon.tahoe.react.OneClickWebViewActivity", false);

    companion object {
        fun getFeatureByName(featureName: String): FeatureConfiguration? =
                values().firstOrNull { it.featureName == featureName }
    }
}
