package com.amazon.avod.perf.internal;

/**
 * Settings controlling the QA hooks of the app.
 */
interface QAHookSettings {
    /**
     * Flag indicating that QA logging should be skipped.
     * @return True if QA logging should be skipped, or false otherwise.
     */
    boolean isQALogDisabled();

    /**
     * Flag indicating if launch screen creation should be skipped.
     * @return True if launch screen creation should be skipped, or false otherwise.
     */
    boolean areLaunchScreensDisabled();

    /**
     * Flag indicating if the video wizard should be skipped.
     * @return True if the video wizard should be skipped, or false otherwise.
     */
    boolean isVideoWizardDisabled();

    /**
     * Flag indicating if the app should start cold, as after a fresh install.
     * @return True if the app should start cold, or false otherwise.
     */
    boolean isForceColdStartEnabled();

    /**
     * Flag indicating if notifications should no longer be registered or shown.
     * @return True if notifications should no longer be registered or shown, or false otherwise.
     */
    boolean isNotificationsDisabled();

    /**
     * Flag indicating that weak crashes should be enabled.
     * @return True if weak crashes should be enabled, or false otherwise.
     */
    boolean areWeakCrashesEnabled();
    
    /**
     * Flag indicating if the cast tooltip should no longer shown.
     * @return True if the cast tooltip should no longer be shown, or false otherwise.
     */
    boolean isCastToolTipDisabled();

    /**
     * Flag indicating if the app should forcibly fail SD card checks.
     *
     * @return True if the app should simulate SD card failures
     */
    boolean isForceSdCardFailureEnabled();

    /**
     * Flag indicating if the app should broadcast debug information
     *
     * @return True if the app should broadcast debug information
     */
    boolean isQABroadcastsEnabled();

    /**
     * Flag indicating we should log extra debugging information about all ADB commands run via the app
     * @return True if the app should log verbose output for all ADB commands run via the app
     */
    boolean isAdbCommandLogEnabled();

    /**
     * Flag indicating we should ignore all QA Hooks
     * @return True if the app should ignore all QA Hooks
     */
    boolean isQAHooksDisabled();

    /**
     * Flag indicating how frequently we should log download progress
     * @return How frequently we should log download progress
     */
    int getDownloadProgressIntervalInSeconds();
}
