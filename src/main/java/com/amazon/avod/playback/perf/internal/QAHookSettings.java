package com.amazon.avod.playback.perf.internal;

/**
 * Interface to retrieve QA hook settings.
 */
interface QAHookSettings {
    /**
     * @return whether weak crashes should be enabled.
     */
    boolean isWeakCrashesEnabled();
    
    /**
     * If ADB commands should be logged in non-debug builds.
     * @return Whether ADB commands should be logged in non-debug builds.
     */
    boolean isAdbCommandLogEnabled();

    /**
     * @return Whether QA enabled keyboard commands should be enabled.
     */
    boolean isQAHooksDisabled();

    /**
     * @return Whether QALogs should be disabled for QA commands
     */
    boolean isQALogDisabled();

    /**
     * @return Whether QA broadcasts should be enabled.
     */
    boolean isQABroadcastsEnabled();

    /**
     * @return whether notifications like out of storage and low battery should
     *         not be shown
     */
    boolean isNotificationsDisabled();

    /**
     * @return whether the first time wizard set should be disabled
     */
    boolean areLaunchScreensDisabled();

    /**
     * @return whether the watch now video should be disabled
     */
    boolean isVideoWizardDisabled();

    /**
     * @return number of seconds to mock for the download progress retriever.
     */
    int getDownloadProgressIntervalInSeconds();
    
    /**
     * @return Whether to always show an external storage failure as local is full.
     */
    boolean isForceSdCardFailureEnabled();

    /**
     * @return Whether a periodical cold start should be enforced.
     */
    boolean isForceColdStartEnabled();
}
