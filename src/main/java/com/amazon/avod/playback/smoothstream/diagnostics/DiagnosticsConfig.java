package com.amazon.avod.playback.smoothstream.diagnostics;

import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.cloud9.android.knobs.Knobs;

/**
 * Config for diagnostics related values.
 */
public class DiagnosticsConfig extends MediaConfigBase {
    private static final String KNOBS_KEY = "aiv_diagnostics_enabled";

    private final ConfigurationValue<Boolean> mDiagnosticsViewAvailable = newBooleanConfigValue(
            "videoview_DiagnosticsViewAvailable", false, ConfigType.SERVER);

    private final ConfigurationValue<Boolean> mDiagnosticsViewAvailableUser = newBooleanConfigValue(
            "videoview_DiagnosticsViewAvailableUser", false, ConfigType.ACCOUNT);

    private final ConfigurationValue<Boolean> mShowTTFFToastMessage =
                          newBooleanConfigValue("videoview_ShowTTFFToastMessage", false, ConfigType.SERVER);

    // Lazy load class holder pattern
    private static class SingletonHolder {
        /**
         * Built on the first getInstance call by the class holder's initialization.
         */
        private static final DiagnosticsConfig INSTANCE = new DiagnosticsConfig();
    }

    /**
     * @return an instance of this class.
     */
    public static DiagnosticsConfig getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private DiagnosticsConfig() { }

    /**
     * @return true if diagnostics view is available, false otherwise.
     */
    public boolean isDiagnosticsViewAvailable() {
        // Any one of the three sources turns the view on. The knob defaults to false when unset.
        return Knobs.get(KNOBS_KEY, false)
                || mDiagnosticsViewAvailable.getValue()
                || mDiagnosticsViewAvailableUser.getValue();
    }

    /**
     * Set as available or not the Diagnostics View (Video Quality UI).
     */
    public void setIsDiagnosticsViewAvailable(final boolean available) {
        // Only the account-level value changes. The knob or the server value can still keep the
        // view available.
        mDiagnosticsViewAvailableUser.updateValue(available);
    }

    /**
     * @return true if show TTFF toast message config is turned on, false otherwise.
     */
    public boolean showTTFFToastMessage() {
        return mShowTTFFToastMessage.getValue();
    }
}
