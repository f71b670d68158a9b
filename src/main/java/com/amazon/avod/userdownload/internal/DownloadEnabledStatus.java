package com.amazon.avod.userdownload.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.amazon.avod.threading.ExecutorBuilder;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Maintains the download enable status
 */
public class DownloadEnabledStatus {
    private static final String DOWNLOAD_ENABLE_KEY = "Download_Enabled";
    private static final String DELIMITER = "_";
    private final InitializationLatch mInitializationLatch = new InitializationLatch(this);
    private Context mContext;
    /**
     * Caches flags per package, filled from preferences on first read. All access happens under
     * mLock.
     */
    private HashMap<String, Boolean> mDownloadQueueEnabledMap;
    /**
     * Single thread for preference writes, so commits happen off the caller's thread.
     */
    private final ExecutorService mExecutor = ExecutorBuilder.newBuilderFor(this)
            .allowCoreThreadExpiry().withFixedThreadPoolSize(1).build();
    private final Object mLock = new Object();
    private String mAppPackageName;

    /**
     * Constructor
     *
     * @param downloadQueueEnabledMap A map of boolean containing the download status of the applications.
     */
    DownloadEnabledStatus(final HashMap<String, Boolean> downloadQueueEnabledMap) {
        mDownloadQueueEnabledMap = downloadQueueEnabledMap;
    }

    /**
     * Constructor
     */
    public DownloadEnabledStatus() {
        this(new HashMap<String, Boolean>());
    }

    /**
     * Initializes the DownloadEnabledStatus
     *
     * @param context to get access to the application package name and store its download status flag
     */
    public void initialize(@Nonnull final Context context) {
        mInitializationLatch.start(30, TimeUnit.SECONDS);
        mContext = Preconditions.checkNotNull(context, "context");
        mAppPackageName = context.getPackageName();
        mInitializationLatch.complete();
    }

    /**
     * Sets the download enabled flag
     * @param appPackageName of the external application
     * @param downloadEnabled whether downloads are enabled
     */
    public void setDownloadEnabledFlag(@Nonnull final String appPackageName, final boolean downloadEnabled) {
        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(appPackageName, "appPackageName");
        synchronized (mLock) {
            // Skips the work when the cached flag already matches. The cache takes the new flag at
            // once, so a read before the preference is written sees it.
            if (mDownloadQueueEnabledMap.containsKey(appPackageName)
                    && mDownloadQueueEnabledMap.get(appPackageName) == downloadEnabled) {
                return;
            }
            DLog.logf("DWNLD Changing download enabled flag to: %s", downloadEnabled);
            final String prefKey = getPreferenceKeyFromAppPackageName(appPackageName);
            // Persisted asynchronously; the caller does not wait for the commit.
            mExecutor.execute(new PersistEnabledFlag(prefKey, downloadEnabled));
            mDownloadQueueEnabledMap.put(appPackageName, downloadEnabled);
        }
    }

    /**
     * @return the download enabled flag
     * @param appPackageName to which to consider external
     */
    public boolean isDownloadEnabled(@Nonnull final String appPackageName) {
        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(appPackageName, "appPackageName");
        synchronized (mLock) {
            if (mDownloadQueueEnabledMap.containsKey(appPackageName)) {
                return mDownloadQueueEnabledMap.get(appPackageName);
            } else {
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                final String prefKey = getPreferenceKeyFromAppPackageName(appPackageName);
                // A package with no stored preference defaults to enabled, and that default is
                // cached.
                final boolean downloadEnabled = prefs.getBoolean(prefKey, true);
                mDownloadQueueEnabledMap.put(appPackageName, downloadEnabled);
                return downloadEnabled;
            }
        }
    }

    /**
     * Get the preference key from the app package name
     *
     * @param appPackageName of the external application
     * @return the preference key
     */
    private String getPreferenceKeyFromAppPackageName(final String appPackageName) {
        final StringBuilder sb = new StringBuilder();
        sb.append(DOWNLOAD_ENABLE_KEY);
        // Every package gets a key of its own, such as Download_Enabled_ followed by the package.
        sb.append(DELIMITER);
        sb.append(String.valueOf(appPackageName));
        return sb.toString();
    }

    /**
     * Runnable to persist the flag to preference
     */
    private class PersistEnabledFlag implements Runnable {
        private final String mPreferenceKey;
        private final boolean mEnabled;

        PersistEnabledFlag(@Nonnull final String preferenceKey, final boolean enabled) {
            mPreferenceKey = Preconditions.checkNotNull(preferenceKey, "preferenceKey");
            mEnabled = enabled;
        }

        @Override
        public void run() {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(mPreferenceKey, mEnabled);
            // commit() blocks until the value is written. This runs on mExecutor, so only that
            // thread waits.
            editor.commit();
        }
    }
}
