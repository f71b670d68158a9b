package com.amazon.avod.userdownload;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import com.amazon.avod.listeners.SetListenerProxy;

import javax.annotation.Nonnull;

/**
 * Config for WAN downloading.
 */
public class DownloadWanConfig extends ConfigBase {
    /**
     * Forwards preference changes to the registered WAN listeners.
     */
    private final PreferenceChangeListenerProxy mPreferenceChangeListenerProxy;
    private final ConfigurationValue<Boolean> mSupportsWANDownloading;

    /**
     * Stored inverted under "only_download_on_wifi". The default of true means WAN downloading
     * stays off until the user enables it.
     */
    private final ConfigurationValue<Boolean> mIsWANDownloadingDisabledByUser;

    DownloadWanConfig() {
        super("com.amazon.avod.userdownload.DownloadWanConfig");

        mPreferenceChangeListenerProxy = new PreferenceChangeListenerProxy();
        mSupportsWANDownloading = newBooleanConfigValue("isWANDownloadingSupported",
                true,
                ConfigType.SERVER);

        mIsWANDownloadingDisabledByUser = newBooleanConfigValue("only_download_on_wifi", true,
                ConfigType.ACCOUNT);
    }

    /**
     * @return the singleton instance of DownloadWanConfig.
     */
    public static final DownloadWanConfig getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * @return whether the server allows WAN downloading for the current account/devicetype.
     */
    public boolean supportsWANDownloading() {
        return mSupportsWANDownloading.getValue();
    }

    /**
     * @return whether the user has enabled WAN downloading.
     */
    public boolean isWANDownloadingEnabledByUser() {
        // Inverts the stored wifi-only flag.
        return !mIsWANDownloadingDisabledByUser.getValue();
    }

    /**
     * Updates the users wifi only download setting with the given wanDownloadEnabled.
     * @param wanDownloadEnabled should downloading over wan be enabled.
     */
    public void setWANDownloadingEnabledByUser(final boolean wanDownloadEnabled) {
        // Listeners are notified on every call, even when the value did not change.
        mIsWANDownloadingDisabledByUser.updateValue(!wanDownloadEnabled);
        mPreferenceChangeListenerProxy.onWANDownloadPreferenceChanged();
    }

    /**
     * Registers a WanDownloadPreferenceChangeListener to call onWANDownloadPreferenceChanged
     * when any of the user preferences change w.r.t. WAN downloading.
     *
     * @param listener to be notified on user preference change.
     */
    public void addPreferenceChangeListener(final @Nonnull WanDownloadPreferenceChangeListener listener) {
        mPreferenceChangeListenerProxy.addListener(listener);
    }

    /**
     * Un-registers a WanDownloadPreferenceChangeListener.
     * @param listener to be removed.
     */
    public void removePreferenceChangeListener(final @Nonnull WanDownloadPreferenceChangeListener listener) {
        mPreferenceChangeListenerProxy.removeListener(listener);
    }

    /**
     * Holder idiom: the instance is created on the first getInstance() call, and class
     * initialisation makes that creation thread-safe.
     */
    private static class Holder {
        private static final DownloadWanConfig INSTANCE = new DownloadWanConfig();
    }

    /**
     * Should be implemented to be notified of any setting change that will impact WAN downloading.
     */
    public interface WanDownloadPreferenceChangeListener {
        /**
         * This method is called every time a user preference relating to WAN downloading changes.
         */
        void onWANDownloadPreferenceChanged();
    }

    private static class PreferenceChangeListenerProxy extends SetListenerProxy<WanDownloadPreferenceChangeListener> implements WanDownloadPreferenceChangeListener {
        @Override
        public void onWANDownloadPreferenceChanged() {
            // Calls every listener currently registered with the proxy.
            for (final WanDownloadPreferenceChangeListener userPreferenceChangeListener: getListeners()) {
                userPreferenceChangeListener.onWANDownloadPreferenceChanged();
            }
        }
    }
}
