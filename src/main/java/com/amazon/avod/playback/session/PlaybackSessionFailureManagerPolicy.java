/*
 * Classifies MediaExceptions and counts them over time to decide when a playback failure warrants
 * recovery. shouldHandle filters by a configurable set of error-code names. reportException
 * timestamps each handled failure in a SlidingWindowEventTracker. shouldExecuteRecoveryAction asks
 * the tracker whether its count meets the threshold, so callers use them in that order. Tracker
 * access is serialised on one mutex, and one lazily created instance serves the whole process.
 */
package com.amazon.avod.playback.session;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.media.framework.config.TimeConfigurationValue;
import com.amazon.avod.media.framework.error.LicenseError;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.util.SlidingWindowConfig;
import com.amazon.avod.media.playback.util.SlidingWindowEventTracker;
import com.amazon.avod.playback.PlaybackException;
import com.amazon.avod.playbackclient.config.PlaybackConfig;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Detects certain errors within a sliding window and decides when recovery measures should be enacted.
 */
public class PlaybackSessionFailureManagerPolicy {

    /**
     * Guards the tracker so that concurrent reports and threshold checks from different sessions
     * see a consistent count.
     */
    private final Object mExceptionWindowMutex = new Object();

    private final PlaybackSessionFailureManagerConfig mConfig;
    private final SlidingWindowEventTracker mExceptionTracker;
    private final PlaybackConfig mPlaybackConfig;

    @Nonnull
    public static PlaybackSessionFailureManagerPolicy getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Holder idiom: the instance, and with it the config singleton, is created on the first
     * getInstance call, and JVM class initialisation ensures this happens once.
     */
    private static class SingletonHolder {
        private static final PlaybackSessionFailureManagerPolicy INSTANCE =
                new PlaybackSessionFailureManagerPolicy(PlaybackSessionFailureManagerConfig.getInstance());
    }

    /**
     * Package-private constructor that accepts an external tracker and playback config, so the
     * window and the device check can be controlled without the singletons.
     */
    PlaybackSessionFailureManagerPolicy(@Nonnull final PlaybackSessionFailureManagerConfig config,
                                        @Nonnull final SlidingWindowEventTracker slidingWindowEventTracker,
                                        @Nonnull final PlaybackConfig playbackConfig) {
        mConfig = Preconditions.checkNotNull(config, "playbackSessionFailureManagerConfig");
        mExceptionTracker = Preconditions.checkNotNull(slidingWindowEventTracker, "slidingWindowEventTracker");
        mPlaybackConfig = Preconditions.checkNotNull(playbackConfig, "playbackConfig");
    }

    /**
     * The config is also passed to the tracker as its SlidingWindowConfig, supplying the window
     * length and threshold that getPolicyNote prints.
     */
    private PlaybackSessionFailureManagerPolicy(@Nonnull final PlaybackSessionFailureManagerConfig config) {
        this(config, new SlidingWindowEventTracker(config), PlaybackConfig.getInstance());
    }

    public void reportException() {
        synchronized (mExceptionWindowMutex) {
            // The timestamp is taken inside the lock, so events reach the tracker in time order
            // even when threads report concurrently.
            final TimeSpan eventTimeStamp = TimeSpan.now();
            mExceptionTracker.recordEvent(eventTimeStamp);

            DLog.warnf("PlaybackSessionFailureManagerPolicy recorded exception"
                               + " eventTimestamp: %s currentExceptionCount: %s exceptionWindowLength: %s exceptionWindowThreshold: %s",
                       eventTimeStamp,
                       mExceptionTracker.getEventCount(),
                       mConfig.getSlidingWindowLength(),
                       mConfig.getSlidingWindowThreshold());
        }
    }

    /**
     * @return true iff there has been enough occurrences in the tracking window to justify handling the issue more aggressively
     */
    public boolean shouldExecuteRecoveryAction() {
        // Reads the count under the same lock as reportException. With default settings this
        // becomes true once the tracker holds 3 events within its 15-minute window, for example
        // failures at minutes 0, 4 and 11.
        synchronized (mExceptionWindowMutex) {
            return mExceptionTracker.isEventCountGreaterThanOrEqualToThreshold();
        }
    }

    /**
     * @return true iff the provided MediaException is one which the system should care about (i.e. can recover from this action)
     */
    public boolean shouldHandle(@Nonnull final MediaException mediaException) {
        Preconditions.checkNotNull(mediaException, "mediaException");
        // Returns false before looking at the error code when the feature flag is off or the
        // device check in PlaybackConfig is true, so such failures are never counted.
        if (!mConfig.getPlaybackSessionFailureManagerEnabled() || mPlaybackConfig.isAmazonDevice()) {
            return false;
        }

        // The error code is cast to Enum to get its constant name, so a code that is not an enum
        // throws ClassCastException here. Matching uses only the name, so a PlaybackError and a
        // LicenseError with the same name are treated alike.
        final String logCode = ((Enum) mediaException.getErrorCode()).name();
        return mConfig.getHandledUnrecoverableErrorSet().contains(logCode);
    }

    @Nonnull
    public String getPolicyNote() {
        // Built from the live config values, so the note logged during recovery reflects the
        // settings at that moment.
        return String.format("windowLength: %s windowThreshold: %s errorSet: %s",
                             mConfig.getSlidingWindowLength(),
                             mConfig.getSlidingWindowThreshold(),
                             mConfig.getHandledUnrecoverableErrorSet());
    }

    /**
     * Defines the config settings where the defaults live.
     */
    static class PlaybackSessionFailureManagerConfig extends MediaConfigBase implements SlidingWindowConfig {

        private final ConfigurationValue<Boolean> mPlaybackSessionFailureManagerEnabled;
        private final ConfigurationValue<Set<String>> mHandledUnrecoverableErrorSet;

        private final TimeConfigurationValue mPlaybackSessionFailureManagerWindowLength;
        private final ConfigurationValue<Integer> mPlaybackSessionFailureManagerThreshold;

        /**
         * Created eagerly when this nested class is initialised, unlike the outer policy's lazy
         * holder.
         */
        private static final PlaybackSessionFailureManagerConfig INSTANCE = new PlaybackSessionFailureManagerConfig();

        @Nonnull
        public static PlaybackSessionFailureManagerConfig getInstance() {
            return INSTANCE;
        }

        private PlaybackSessionFailureManagerConfig() {
            // The default handled codes are four renderer PlaybackError names and two LicenseError
            // names. They are stored as strings so that a configured set can list names from
            // either enum.
            final String[] playerFailureTypeSetDefaultSet = {
                    PlaybackException.PlaybackError.RENDERER_DECRYPTION_FAILURE_INSUFFICIENT_OUTPUT_PROTECTION.name(),
                    PlaybackException.PlaybackError.RENDERER_DECRYPTION_FAILURE_UNSUPPORTED_OPERATION.name(),
                    PlaybackException.PlaybackError.RENDERER_INITIALIZE_FAILED_CODEC_CONFIG.name(),
                    PlaybackException.PlaybackError.RENDERER_INITIALIZE_FAILED.name(),
                    LicenseError.GENERATE_CHALLENGE_FAILURE.name(),
                    LicenseError.PROCESS_RESPONSE_FAILURE.name(),
            };

            mPlaybackSessionFailureManagerEnabled = newBooleanConfigValue("playbackSessionFailureManagerEnabled", true);
            // A configured value replaces this default as a semicolon-delimited list of code
            // names, matched exactly against the enum constant name in shouldHandle.
            mHandledUnrecoverableErrorSet = newSemicolonDelimitedStringSetConfigurationValue("handledUnrecoverableErrorSet", playerFailureTypeSetDefaultSet);
            // Defaults are a 15-minute window and a threshold of 3; the window value is expressed
            // in minutes.
            mPlaybackSessionFailureManagerWindowLength =
                    newTimeConfigurationValue("playbackSessionFailureManagerWindowLength", TimeSpan.fromMinutes(15), TimeUnit.MINUTES);
            mPlaybackSessionFailureManagerThreshold = newIntConfigValue("playbackSessionFailureManagerThreshold", 3);
        }

        /**
         * Each getter calls getValue on every use rather than caching, so callers always see the
         * currently configured value.
         */
        public boolean getPlaybackSessionFailureManagerEnabled() {
            return mPlaybackSessionFailureManagerEnabled.getValue();
        }

        @Nonnull
        public Set<String> getHandledUnrecoverableErrorSet() {
            return mHandledUnrecoverableErrorSet.getValue();
        }

        @Nonnull
        @Override
        public TimeSpan getSlidingWindowLength() {
            return mPlaybackSessionFailureManagerWindowLength.getValue();
        }

        @Override
        public int getSlidingWindowThreshold() {
            return mPlaybackSessionFailureManagerThreshold.getValue();
        }
    }
}
