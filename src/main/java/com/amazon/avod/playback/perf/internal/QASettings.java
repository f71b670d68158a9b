package com.amazon.avod.playback.perf.internal;

import com.amazon.avod.playback.util.DLog;
import com.amazon.avod.playback.util.InitializationLatch;
import com.amazon.cloud9.android.knobs.Knobs;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

/**
 * Singleton holding the QA hook and profiler settings. Their source is fixed once, when the
 * instance is built, by whether the properties file exists. Hook getters wait on the latch while
 * overrides are enabled; perf getters never wait.
 */
public class QASettings {
    private static final String QA_FILE_NAME = "QA_HOOKS.properties";
    /**
     * Only the presence of this file at this fixed path switches the instance to override mode.
     */
    private static final String QA_DISK_PATH = "/sdcard" + File.separator + QA_FILE_NAME;
    private static final int DEFAULT_DOWNLOAD_PROGRESS_INTERVAL_IN_SECONDS = 10;

    private final Optional<QAOverrideSettingsParser> mParser;
    private final PerfSettings mPerfSettings;
    /**
     * Not final: initializeOverrides replaces it once. While overrides are enabled, hook getters
     * wait on the latch before reading it. Once overrides are disabled, they read the defaults set
     * in the constructor.
     */
    private QAHookSettings mQAHookSettings;

    private final InitializationLatch mInitializationLatch = new InitializationLatch(this);

    /**
     * Volatile because initializeOverrides may clear it on one thread while getters check it on
     * others. Once it is false, getters skip the latch wait.
     */
    private volatile boolean mIsQAOverrideEnabled;

    private static class SingletonHolder {
        /**
         * Class-initialization holder: the instance is built on the first getInstance call, and
         * Java guarantees that happens once. That first call also reads and parses the file from
         * disk.
         */
        private static final QASettings INSTANCE = new QASettings();
    }

    /**
     * Returns the singleton instance of {@link QASettings}.
     */
    public static final QASettings getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private QASettings() {
        final File qaPropertiesFile = new File(QA_DISK_PATH);

        // Checked once only. A file created or deleted later has no effect until the process
        // restarts.
        mIsQAOverrideEnabled = qaPropertiesFile.exists();
        mQAHookSettings = new DefaultQAHookSettings();

        //  We choose a parser implementation based on if we can find a file containing QA overrides.
        if (mIsQAOverrideEnabled) {
            // The file is parsed synchronously here. A read failure leaves an empty map, so every
            // override falls back to its default.
            final QAOverrideSettingsParser parser = new QAOverrideSettingsParser(qaPropertiesFile);
            // mPerfSettings is final and chosen here. Perf values therefore come from the file
            // even if initializeOverrides later disallows overrides.
            mPerfSettings = new OverridePerfSettings(parser);
            mParser = Optional.of(parser);
        } else {
            mPerfSettings = new DefaultPerfSettings();
            mParser = Optional.absent();
        }
    }

    /**
     * Initializes QAHooks (if necessary). This delegates to the parser if a QA overrides file was
     * found on disk and overrides are allowed.
     */
    public void initializeOverrides(final boolean qaOverridesAllowed) {
        // Started before any early return so that the finally always completes the latch. Waiting
        // getters are released on every path.
        mInitializationLatch.start(30, TimeUnit.SECONDS);
        try {
            //  If we have no file at all to parse from, just return.
            if (!mIsQAOverrideEnabled) {
                return;
            }

            //  Overrides are not allowed or there is no parser; disable overrides.
            if (!qaOverridesAllowed || !mParser.isPresent()) {
                // Clearing the flag makes later hook getters skip the wait and keep
                // DefaultQAHookSettings. Perf settings stay on the file.
                mIsQAOverrideEnabled = false;
                return;
            }

            //  Create the implementation of QAHookSettings that goes through the parser.
            mQAHookSettings = new OverrideQAHookSettings(mParser.get());
        } finally {
            mInitializationLatch.complete();
        }
    }

    /**
     * Whether QA overrides from the properties file on device are enabled.
     */
    public boolean isQAOverrideEnabled() {
        return mIsQAOverrideEnabled;
    }

    /**
     * Get the trace level of the profiler.
     *
     * @return trace level
     */
    public int getTraceLevel() {
        return mPerfSettings.getTraceLevel();
    }

    /**
     * Get the maximum size for the internal memory buffer.
     *
     * @return memory buffer max size
     */
    public int getMemoryBufferMaxSize() {
        return mPerfSettings.getMemoryBufferMaxSize();
    }

    /**
     * Whether the profiler should log perf data to a file.
     */
    public boolean isPerfLoggingEnabled() {
        return mPerfSettings.isPerfLoggingEnabled();
    }

    /**
     * If this is set to true, then the profiler will lazily format messages. If this is not true,
     * then it will format messages when given and not defer this behavior.
     */
    public boolean isLazyFormattingEnabled() {
        return mPerfSettings.isLazyFormattingEnabled();
    }

    /**
     * Downloads publish progress to observers every "n" seconds. This helps us configure how often it
     * happens.
     *
     * @return The time delta in "discrete second intervals"
     */
    public int getDownloadProgressIntervalInSeconds() {
        // Block for QA overrides to init as it may take up to 30s only when it is enabled
        if (mIsQAOverrideEnabled) {
            // Waits only while overrides are enabled. Once initializeOverrides has disabled them,
            // the defaults are returned without blocking.
            mInitializationLatch.waitOnInitializationUninterruptibly();
        }
        return mQAHookSettings.getDownloadProgressIntervalInSeconds();
    }

    /**
     * Returns whether or not broadcasts should be sent when playback events occur.
     *
     * @return Whether or not broadcasts should be sent for certain playback events.
     */
    public boolean isQABroadcastsEnabled() {
        // Block for QA overrides to init as it may take up to 30s only when it is enabled
        if (mIsQAOverrideEnabled) {
            mInitializationLatch.waitOnInitializationUninterruptibly();
        }
        return mQAHookSettings.isQABroadcastsEnabled();
    }

    /**
     * Whether or not QA log hooks should be disabled.
     */
    public boolean isQALogDisabled() {
        // Block for QA overrides to init as it may take up to 30s only when it is enabled
        if (mIsQAOverrideEnabled) {
            mInitializationLatch.waitOnInitializationUninterruptibly();
        }
        return mQAHookSettings.isQALogDisabled();
    }

    /**
     * Whether or not QA hooks should be disabled altogether, as opposed to selected ones through
     * {@link #isQALogDisabled()} etc.
     */
    public boolean isQAHooksDisabled() {
        if (mIsQAOverrideEnabled) {
            mInitializationLatch.waitOnInitializationUninterruptibly();
        }
        return mQAHookSettings.isQAHooksDisabled();
    }

    public boolean isNotificationsDisabled() {
        if (mIsQAOverrideEnabled) {
            mInitializationLatch.waitOnInitializationUninterruptibly();
        }
        return mQAHookSettings.isNotificationsDisabled();
    }

    public boolean areLaunchScreensDisabled() {
        if (mIsQAOverrideEnabled) {
            mInitializationLatch.waitOnInitializationUninterruptibly();
        }
        return mQAHookSettings.areLaunchScreensDisabled();
    }

    public boolean isAdbCommandLogEnabled() {
        if (mIsQAOverrideEnabled) {
            mInitializationLatch.waitOnInitializationUninterruptibly();
        }
        return mQAHookSettings.isAdbCommandLogEnabled();
    }

    public boolean isForceColdStartEnabled() {
        if (mIsQAOverrideEnabled) {
            mInitializationLatch.waitOnInitializationUninterruptibly();
        }
        return mQAHookSettings.isForceColdStartEnabled();
    }

    public boolean isVideoWizardDisabled() {
        if (mIsQAOverrideEnabled) {
            mInitializationLatch.waitOnInitializationUninterruptibly();
        }
        return mQAHookSettings.isVideoWizardDisabled();
    }

    public boolean isForceSdCardFailureEnabled() {
        if (mIsQAOverrideEnabled) {
            mInitializationLatch.waitOnInitializationUninterruptibly();
        }
        return mQAHookSettings.isForceSdCardFailureEnabled();
    }

    public boolean isWeakCrashesEnabled() {
        if (mIsQAOverrideEnabled) {
            mInitializationLatch.waitOnInitializationUninterruptibly();
        }
        return mQAHookSettings.isWeakCrashesEnabled();
    }

    /**
     * Reads the whole file once, at construction, into an immutable map. Getters only read that
     * map, so later edits to the file are not seen.
     */
    private static class QAOverrideSettingsParser {
        private final File mFile;
        private final Properties mProperties;
        private ImmutableMap<String, String> mSettings;

        QAOverrideSettingsParser(final File file) {
            this.mFile = Preconditions.checkNotNull(file, "file");
            this.mProperties = new Properties();

            parse();
        }

        public int getTraceLevel() {
            try {
                // A missing key gives "0". A non-numeric value is logged and also gives 0; for
                // example "abc" reads as 0.
                return Integer.parseInt(MoreObjects.firstNonNull(mSettings.get("aiv_profiler_trace_level"), "0"));
            } catch (NumberFormatException e) {
                DLog.exceptionf(e);
                return 0;
            }
        }

        int getMemoryBufferMaxSize() {
            try {
                // Same fallback pattern, with 50000, which matches the knob default in
                // DefaultPerfSettings.
                return Integer.parseInt(MoreObjects.firstNonNull(mSettings.get("aiv_profiler_memory_buffer_size"), "50000"));
            } catch (NumberFormatException e) {
                DLog.exceptionf(e);
                return 50000;
            }
        }

        int getDownloadProgressIntervalInSeconds() {
            try {
                // The default goes through the same parse, so a missing key and a malformed value
                // both yield 10.
                return Integer.parseInt(MoreObjects.firstNonNull(mSettings.get("download_progress_interval_in_seconds"),
                        Integer.toString(DEFAULT_DOWNLOAD_PROGRESS_INTERVAL_IN_SECONDS)));
            } catch (NumberFormatException e) {
                DLog.exceptionf(e);
                return DEFAULT_DOWNLOAD_PROGRESS_INTERVAL_IN_SECONDS;
            }
        }

        boolean isNotificationsDisabled() {
            // Only a case-insensitive "true" enables a flag. A missing key, "1" or "yes" all read
            // as false.
            return "true".equalsIgnoreCase(mSettings.get("disable_notifications"));
        }

        boolean areLaunchScreensDisabled() {
            return "true".equalsIgnoreCase(mSettings.get("disable_launch_screens"));
        }

        boolean isPerfLoggingEnabled() {
            return "true".equalsIgnoreCase(mSettings.get("aiv_profiler_file_logging"));
        }

        boolean isLazyFormattingEnabled() {
            return "true".equalsIgnoreCase(mSettings.get("aiv_profiler_lazy_formatting"));
        }

        boolean isQALogDisabled() {
            return "true".equalsIgnoreCase(mSettings.get("disable_qa_log"));
        }

        boolean isQAHooksDisabled() {
            return "true".equalsIgnoreCase(mSettings.get("disable_qa_hooks"));
        }

        boolean isForceColdStartEnabled() {
            return "true".equalsIgnoreCase(mSettings.get("force_cold_start"));
        }

        boolean isVideoWizardDisabled() {
            return "true".equalsIgnoreCase(mSettings.get("disable_video_wizard"));
        }

        boolean isAdbCommandLogEnabled() {
            return "true".equalsIgnoreCase(mSettings.get("enable_adb_command_log"));
        }

        boolean isForceSdCardFailureEnabled() {
            return "true".equalsIgnoreCase(mSettings.get("force_sd_card_failure"));
        }

        boolean isWeakCrashesEnabled() {
            return "true".equalsIgnoreCase(mSettings.get("aiv_enable_weak_crashes"));
        }

        private void parse() {
            final ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
            FileInputStream in = null;
            try {
                in = new FileInputStream(mFile);
                // A key that appears more than once keeps its last value.
                mProperties.load(in);

                // Copied into an ImmutableMap so reads need no locking. stringPropertyNames
                // returns only entries whose key and value are both strings.
                for (final String propertyName : mProperties.stringPropertyNames()) {
                    builder.put(propertyName, mProperties.getProperty(propertyName));
                }
                mSettings = builder.build();
            } catch (final IOException e) {
                DLog.exceptionf(e, "IOException parsing QASettings overrides");
                // An empty map rather than null, so every getter returns its default instead of
                // throwing.
                mSettings = ImmutableMap.of();
            } finally {
                // The stream is closed on every path; a failure to close is only logged.
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (final IOException e) {
                    DLog.exceptionf(e, "IOException closing input stream while parsing QASettings overrides");
                }
            }
        }
    }

    /**
     * An implementation of {@link QAHookSettings} that reads values from the QA overrides file.
     */
    private static class OverrideQAHookSettings implements QAHookSettings {
        /**
         * In override mode broadcasts are always on; no key in the file controls them.
         */
        private static final boolean QA_BROADCASTS_ENABLED = true;

        private final QAOverrideSettingsParser mParser;

        OverrideQAHookSettings(final QAOverrideSettingsParser parser) {
            mParser = parser;
        }

        @Override
        public boolean isQABroadcastsEnabled() {
            return QA_BROADCASTS_ENABLED;
        }

        @Override
        public int getDownloadProgressIntervalInSeconds() {
            return mParser.getDownloadProgressIntervalInSeconds();
        }

        @Override
        public boolean isQALogDisabled() {
            return mParser.isQALogDisabled();
        }

        @Override
        public boolean isQAHooksDisabled() {
            return mParser.isQAHooksDisabled();
        }

        @Override
        public boolean isNotificationsDisabled() {
            return mParser.isNotificationsDisabled();
        }

        @Override
        public boolean isVideoWizardDisabled() {
            return mParser.isVideoWizardDisabled();
        }

        @Override
        public boolean areLaunchScreensDisabled() {
            return mParser.areLaunchScreensDisabled();
        }

        @Override
        public boolean isAdbCommandLogEnabled() {
            return mParser.isAdbCommandLogEnabled();
        }

        @Override
        public boolean isForceColdStartEnabled() {
            return mParser.isForceColdStartEnabled();
        }

        @Override
        public boolean isForceSdCardFailureEnabled() {
            return mParser.isForceSdCardFailureEnabled();
        }

        @Override
        public boolean isWeakCrashesEnabled() {
            return mParser.isWeakCrashesEnabled();
        }
    }

    /**
     * An implementation of {@link QAHookSettings} with default values.
     */
    private static class DefaultQAHookSettings implements QAHookSettings {
        /**
         * Used when there is no file or overrides are disallowed. QA log and hooks are disabled
         * and broadcasts are off.
         */
        private static final boolean QA_BROADCASTS_ENABLED = false;

        @Override
        public boolean isQABroadcastsEnabled() {
            return QA_BROADCASTS_ENABLED;
        }

        @Override
        public int getDownloadProgressIntervalInSeconds() {
            return DEFAULT_DOWNLOAD_PROGRESS_INTERVAL_IN_SECONDS;
        }

        @Override
        public boolean isQALogDisabled() {
            return true;
        }

        @Override
        public boolean isQAHooksDisabled() {
            return true;
        }

        @Override
        public boolean isNotificationsDisabled() {
            return false;
        }

        @Override
        public boolean isVideoWizardDisabled() {
            return false;
        }

        @Override
        public boolean areLaunchScreensDisabled() {
            return false;
        }

        @Override
        public boolean isAdbCommandLogEnabled() {
            return false;
        }

        @Override
        public boolean isForceColdStartEnabled() {
            return false;
        }

        @Override
        public boolean isForceSdCardFailureEnabled() {
            return false;
        }

        @Override
        public boolean isWeakCrashesEnabled() {
            // Knob defaults to true
            return Knobs.get("aiv_enable_weak_crashes", true);
        }
    }

    /**
     * An implementation of {@link PerfSettings} that reads values from the QA overrides file.
     */
    private static class OverridePerfSettings implements PerfSettings {
        private final QAOverrideSettingsParser mParser;

        public OverridePerfSettings(final QAOverrideSettingsParser parser) {
            mParser = parser;
        }

        @Override
        public int getTraceLevel() {
            return mParser.getTraceLevel();
        }

        @Override
        public int getMemoryBufferMaxSize() {
            return mParser.getMemoryBufferMaxSize();
        }

        @Override
        public boolean isPerfLoggingEnabled() {
            return mParser.isPerfLoggingEnabled();
        }

        @Override
        public boolean isLazyFormattingEnabled() {
            return mParser.isLazyFormattingEnabled();
        }
    }

    /**
     * An implementation of {@link PerfSettings} that depends on knobs.
     */
    private static class DefaultPerfSettings implements PerfSettings {
        /**
         * Each value is looked up from knobs on every call rather than cached.
         */
        @Override
        public int getTraceLevel() {
            return Knobs.get("aiv_profiler_trace_level", 0);
        }

        @Override
        public int getMemoryBufferMaxSize() {
            return Knobs.get("aiv_profiler_memory_buffer_size", 50000);
        }

        @Override
        public boolean isPerfLoggingEnabled() {
            return Knobs.get("aiv_profiler_file_logging", false);
        }

        @Override
        public boolean isLazyFormattingEnabled() {
            return Knobs.get("aiv_profiler_lazy_formatting", true);
        }
    }
}
