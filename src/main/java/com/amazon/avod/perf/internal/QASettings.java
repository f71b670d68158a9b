/*
 * Exposes profiler settings and QA-hook settings through one lazily created instance. When it is
 * created, the presence of the properties file decides where the perf settings come from: a parser
 * that reads the file once into an immutable map, or Knobs lookups with built-in defaults. That
 * choice is final. QA-hook settings start at fixed defaults, and initializeOverrides later either
 * swaps in file-backed values or turns overrides off, between a latch start and complete. QA-hook
 * getters wait on that latch only while overrides are enabled; perf getters never wait. One parser
 * instance backs both override implementations.
 */
package com.amazon.avod.perf.internal;

import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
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
 * This class unifies QA configuration settings and exposes them in a single place.  It is created once
 * as a singleton.  If the QA hooks properties file exists on the device when the singleton is created,
 * its values override the defaults; otherwise all defaults are used.
 */
public class QASettings {
    /**
     * Checked only once, in the constructor, so a file added or removed later has no effect until
     * the process restarts.
     */
    private static final String QA_HOOKS_DISK_PATH = "/sdcard" + File.separator + "QA_HOOKS.properties";
    /**
     * Shared by DefaultQAHookSettings and by the parser's fallback for a missing or non-numeric
     * interval.
     */
    private static final int DEFAULT_DOWNLOAD_PROGRESS_INTERVAL_IN_SECONDS = 10;
    
    /**
     * Gates the QA-hook getters until initializeOverrides has decided which QAHookSettings to use.
     */
    private final InitializationLatch mInitializationLatch;
    /**
     * Fixed in the constructor, so perf getters need no latch and ignore the useOverrides argument
     * of initializeOverrides.
     */
    private final PerfSettings mPerfSettings;
    /**
     * Present exactly when the file existed at construction.
     */
    private final Optional<QAOverrideSettingsParser> mParser;
    
    /**
     * Replaced at most once, in initializeOverrides; getters that see overrides enabled wait on
     * the latch before reading it.
     */
    private QAHookSettings mQAHookSettings;
    /**
     * Volatile so that initializeOverrides clearing it on one thread is seen by getters on
     * another, which then stop waiting on the latch.
     */
    private volatile boolean mIsQAOverrideEnabled;

    /**
     * Parses the file eagerly. If the file exists but cannot be read, overrides stay enabled over
     * an empty map, so, for example, the trace level becomes 0 rather than the Knobs value.
     */
    private QASettings() {
        mInitializationLatch = new InitializationLatch(this);
        File qaFile = new File(QA_HOOKS_DISK_PATH);
        mIsQAOverrideEnabled = qaFile.exists();
        mQAHookSettings = new DefaultQAHookSettings();
        
        if (mIsQAOverrideEnabled) {
            QAOverrideSettingsParser parser = new QAOverrideSettingsParser(qaFile);
            mPerfSettings = new OverridePerfSettings(parser);
            mParser = Optional.of(parser);
        } else {
            mPerfSettings = new DefaultPerfSettings();
            mParser = Optional.absent();
        }
    }
    
    /**
     * Get the singleton of this class.
     * @return Singleton of this class.
     */
    public final static QASettings getInstance() {
        // Lazy initialization via holder class
        return SingletonHolder.INSTANCE;
    }

    /**
     * The finally block completes the latch on every path, including the early return and any
     * exception, so waiting getters are released. With useOverrides false and the file present, QA
     * hooks fall back to defaults, but perf settings still come from the file.
     */
    public void initializeOverrides(final boolean useOverrides) {
        mInitializationLatch.start(30, TimeUnit.SECONDS);
        try {
            if (!mIsQAOverrideEnabled) {
                return;
            } else {
                if (useOverrides && mParser.isPresent()) {
                    // Reuses the parser already built in the constructor, so the file is not read
                    // a second time.
                    mQAHookSettings = new OverrideQAHookSettings(mParser.get());
                } else {
                    // From here on, QA-hook getters skip the latch and return the constructor's
                    // defaults.
                    mIsQAOverrideEnabled = false;
                }
            }
        } finally {
            mInitializationLatch.complete();
        }
    }
    
    /**
     * Before initializeOverrides runs this only reflects whether the file existed; afterwards it
     * can have become false.
     */
    public boolean isQAOverrideEnabled() {
        return mIsQAOverrideEnabled;
    }

    // Perf
    
    public int getTraceLevel() {
        // Delegates straight to the implementation chosen at construction, without waiting on the
        // latch.
        return mPerfSettings.getTraceLevel();
    }
    
    int getMemoryBufferMaxSize() {
        return mPerfSettings.getMemoryBufferMaxSize();
    }
    
    public boolean isPerfLoggingEnabled() {
        return mPerfSettings.isPerfLoggingEnabled();
    }
    
    public boolean isLazyFormattingEnabled() {
        return mPerfSettings.isLazyFormattingEnabled();
    }

    // QA Hooks
    
    public int getDownloadProgressIntervalInSeconds() {
        // The same pattern follows in every QA-hook getter: block only while overrides may still
        // be applied, otherwise read the defaults installed by the constructor.
        if (mIsQAOverrideEnabled) {
            mInitializationLatch.waitOnInitializationUninterruptibly();
        }
        return mQAHookSettings.getDownloadProgressIntervalInSeconds();
    }

    public boolean isQABroadcastsEnabled() {
        if (mIsQAOverrideEnabled) {
            mInitializationLatch.waitOnInitializationUninterruptibly();
        }
        return mQAHookSettings.isQABroadcastsEnabled();
    }

    public boolean isQALogDisabled() {
        if (mIsQAOverrideEnabled) {
            mInitializationLatch.waitOnInitializationUninterruptibly();
        }
        return mQAHookSettings.isQALogDisabled();
    }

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
    
    public boolean isCastToolTipDisabled() {
        if (mIsQAOverrideEnabled) {
            mInitializationLatch.waitOnInitializationUninterruptibly();
        }
        return mQAHookSettings.isCastToolTipDisabled();
    }

    public boolean isAdbCommandLogEnabled() {
        if (mIsQAOverrideEnabled) {
            mInitializationLatch.waitOnInitializationUninterruptibly();
        }
        return mQAHookSettings.isAdbCommandLogEnabled();
    }
    
    public boolean isVideoWizardDisabled() {
        if (mIsQAOverrideEnabled) {
            mInitializationLatch.waitOnInitializationUninterruptibly();
        }
        return mQAHookSettings.isVideoWizardDisabled();
    }

    public boolean isForceColdStartEnabled() {
        if (mIsQAOverrideEnabled) {
            mInitializationLatch.waitOnInitializationUninterruptibly();
        }
        return mQAHookSettings.isForceColdStartEnabled();
    }
    
    public boolean isForceSdCardFailureEnabled() {
        if (mIsQAOverrideEnabled) {
            mInitializationLatch.waitOnInitializationUninterruptibly();
        }
        return mQAHookSettings.isForceSdCardFailureEnabled();
    }
    
    /**
     * Without overrides the answer comes from a Knobs value, not a fixed constant.
     */
    public boolean areWeakCrashesEnabled() {
        if (mIsQAOverrideEnabled) {
            mInitializationLatch.waitOnInitializationUninterruptibly();
        }
        return mQAHookSettings.areWeakCrashesEnabled();
    }

    // Nested Classes

    private static class SingletonHolder {
        /**
         * The JVM initializes this holder once, on the first getInstance call, so the constructor
         * and its file read run at most once.
         */
        private static final QASettings INSTANCE = new QASettings();
    }

    /**
     * Each call reads Knobs afresh with the given default, so a changed knob is seen on the next
     * call.
     */
    private static class DefaultPerfSettings implements PerfSettings {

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
            // Defaults to true here, while the parser returns false when the key is absent from
            // the file.
            return Knobs.get("aiv_profiler_lazy_formatting", true);
        }
    }

    /**
     * Answers only from the parsed file; a key missing from the file yields the parser's fallback,
     * not the Knobs value.
     */
    private static class OverridePerfSettings implements PerfSettings {
        
        private final QAOverrideSettingsParser mParser;

        OverridePerfSettings(QAOverrideSettingsParser parser) {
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
     * Fixed answers: QA log and QA hooks disabled, broadcasts off, and every other flag false
     * except weak crashes.
     */
    private static class DefaultQAHookSettings implements QAHookSettings {

        // QA launches
        @Override
        public int getDownloadProgressIntervalInSeconds() {
            return DEFAULT_DOWNLOAD_PROGRESS_INTERVAL_IN_SECONDS;
        }

        @Override
        public boolean isQABroadcastsEnabled() {
            return false;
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
        public boolean isForceColdStartEnabled() {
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
        public boolean isForceSdCardFailureEnabled() {
            return false;
        }

        @Override
        public boolean isCastToolTipDisabled() {
            return false;
        }

        @Override
        public boolean areWeakCrashesEnabled() {
            // Knob default is true, whereas with overrides an absent aiv_enable_weak_crashes key
            // gives false.
            return Knobs.get("aiv_enable_weak_crashes", true);
        }
    }

    private static class OverrideQAHookSettings implements QAHookSettings {
        
        /**
         * Broadcasts are on whenever file overrides are applied; the file has no key for them.
         */
        private static final boolean QA_BROADCASTS_ENABLED = true;
        
        private final QAOverrideSettingsParser mParser;
        
        OverrideQAHookSettings(QAOverrideSettingsParser parser) {
            mParser = parser;
        }

        // QA launches
        @Override
        public int getDownloadProgressIntervalInSeconds() {
            return mParser.getDownloadProgressIntervalInSeconds();
        }

        @Override
        public boolean isQABroadcastsEnabled() {
            return QA_BROADCASTS_ENABLED;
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
        public boolean isForceColdStartEnabled() {
            return mParser.isForceColdStartEnabled();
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
        public boolean isForceSdCardFailureEnabled() {
            return mParser.isForceSdCardFailureEnabled();
        }

        @Override
        public boolean isCastToolTipDisabled() {
            return mParser.isCastToolTipDisabled();
        }

        @Override
        public boolean areWeakCrashesEnabled() {
            return mParser.areWeakCrashesEnabled();
        }
    }

    /**
     * Reads the file once in the constructor into an immutable map; every getter afterwards is a
     * map lookup with a fallback.
     */
    private static class QAOverrideSettingsParser {
        private final File mFile;
        private final Properties mProperties;
        private ImmutableMap<String, String> mSettings;

        QAOverrideSettingsParser(File file) {
            mFile = Preconditions.checkNotNull(file, "file");
            mProperties = new Properties();
            parse();
        }
        
        public int getTraceLevel() {
            try {
                // An absent key falls back to "0". A value that parseInt rejects is logged and
                // gives 0; for example "5 " with a trailing space, which Properties keeps, fails
                // and yields 0.
                return Integer.parseInt(MoreObjects.firstNonNull(mSettings.get("aiv_profiler_trace_level"), "0"));
            } catch (NumberFormatException e) {
                DLog.exceptionf(e);
                return 0;
            }
        }

        int getMemoryBufferMaxSize() {
            try {
                // Same scheme with 50000 as both the missing-key and bad-number result.
                return Integer.parseInt(MoreObjects.firstNonNull(
                        mSettings.get("aiv_profiler_memory_buffer_size"), "50000"));
            } catch (NumberFormatException e) {
                DLog.exceptionf(e);
                return 50000;
            }
        }
    
        int getDownloadProgressIntervalInSeconds() {
            try {
                // Absent key: Integer.toString(10) is "10", which parses to 10; "abc" is logged
                // and also gives 10.
                return Integer.parseInt(MoreObjects.firstNonNull(mSettings.get("download_progress_interval_in_seconds"),
                        Integer.toString(DEFAULT_DOWNLOAD_PROGRESS_INTERVAL_IN_SECONDS)));
            } catch (NumberFormatException e) {
                DLog.exceptionf(e);
                return DEFAULT_DOWNLOAD_PROGRESS_INTERVAL_IN_SECONDS;
            }
        }
        
        boolean isNotificationsDisabled() {
            // True only for a value equal to "true" ignoring case, such as "TRUE". An absent key
            // gives null and so false, and "yes" or "1" also give false. The other boolean getters
            // follow this rule.
            return "true".equalsIgnoreCase(mSettings.get("disable_notifications"));
        }
        
        boolean areLaunchScreensDisabled() {
            return "true".equalsIgnoreCase(mSettings.get("disable_launch_screens"));
        }

        boolean isCastToolTipDisabled() {
            return "true".equalsIgnoreCase(mSettings.get("disable_cast_tool_tip"));
        }
        
        boolean isPerfLoggingEnabled() {
            return "true".equalsIgnoreCase(mSettings.get("aiv_profiler_file_logging"));
        }

        boolean isLazyFormattingEnabled() {
            // Unlike the Knobs path, a missing key here turns lazy formatting off.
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
        
        boolean areWeakCrashesEnabled() {
            return "true".equalsIgnoreCase(mSettings.get("aiv_enable_weak_crashes"));
        }

        /**
         * stringPropertyNames yields each key once, with the last value in the file winning, so
         * the builder never receives a duplicate key.
         */
        private void parse() {
            final ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
            FileInputStream propertiesStream = null;
            try {
                propertiesStream = new FileInputStream(mFile);
                mProperties.load(propertiesStream);
                for (final String name : mProperties.stringPropertyNames()) {
                    builder.put(name, mProperties.getProperty(name));
                }
                mSettings = builder.build();
            } catch (final IOException e) {
                DLog.exceptionf(e, "IOException parsing QASettings overrides");
                // An empty map makes every getter return its fallback: 0, 50000, 10 or false.
                mSettings = ImmutableMap.of();
            } finally {
                // Still null if opening the stream threw, for example when the file was removed
                // after the exists check.
                if (propertiesStream != null) {
                    try {
                        propertiesStream.close();
                    } catch (final IOException e) {
                        // Only logged; the map was already assigned in the try block.
                        DLog.exceptionf(e, "IOException closing input stream while parsing QASettings overrides");
                    }
                }
            }
        }
    }
}
