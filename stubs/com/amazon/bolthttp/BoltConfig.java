// Stand-in for the Bolt HTTP client library (com.amazon.bolthttp): the settings a BoltHttpClient is
// made with. Only the members the app calls.
package com.amazon.bolthttp;

import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import java.net.Proxy;
import java.util.concurrent.Executor;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class BoltConfig {

    public enum LoggingLevel { NONE, STANDARD, VERBOSE }

    /** Where asynchronously run requests are run. */
    public interface ThreadingModel {
        @Nonnull
        Executor getRequestExecutor();
    }

    private final ThreadingModel mThreadingModel;
    private final LoggingLevel mLoggingLevel;
    private final String mLogTag;
    @Nullable private final ConnectivityManager mConnectivityManager;
    @Nullable private final WifiManager mWifiManager;
    @Nullable private final Proxy mProxy;

    private BoltConfig(final Builder b) {
        mThreadingModel = b.mThreadingModel;
        mLoggingLevel = b.mLoggingLevel;
        mLogTag = b.mLogTag;
        mConnectivityManager = b.mConnectivityManager;
        mWifiManager = b.mWifiManager;
        mProxy = b.mProxy;
    }

    @Nonnull public static Builder builder() { return new Builder(); }

    @Nonnull ThreadingModel getThreadingModel() { return mThreadingModel; }
    @Nonnull LoggingLevel getLoggingLevel() { return mLoggingLevel; }
    @Nonnull String getLogTag() { return mLogTag; }
    @Nullable ConnectivityManager getConnectivityManager() { return mConnectivityManager; }
    @Nullable Proxy getProxy() { return mProxy; }

    public static final class Builder {
        private ThreadingModel mThreadingModel;
        private LoggingLevel mLoggingLevel = LoggingLevel.NONE;
        private String mLogTag = "BoltHttp";
        private ConnectivityManager mConnectivityManager;
        private WifiManager mWifiManager;
        private Proxy mProxy;

        public Builder setThreadingModel(@Nonnull final ThreadingModel threadingModel) {
            mThreadingModel = threadingModel;
            return this;
        }

        public Builder setLoggingLevel(@Nonnull final LoggingLevel level) {
            mLoggingLevel = level;
            return this;
        }

        public Builder setLogTag(@Nonnull final String tag) {
            mLogTag = tag;
            return this;
        }

        public Builder setConnectivityManager(@Nullable final ConnectivityManager connectivityManager) {
            mConnectivityManager = connectivityManager;
            return this;
        }

        public Builder setWifiManager(@Nullable final WifiManager wifiManager) {
            mWifiManager = wifiManager;
            return this;
        }

        public Builder setProxy(@Nullable final Proxy proxy) {
            mProxy = proxy;
            return this;
        }

        @Nonnull
        public BoltConfig build() {
            if (mThreadingModel == null) {
                throw new IllegalStateException("threading model is required");
            }
            return new BoltConfig(this);
        }
    }
}
