/*
 * Collects CDN-switching limits as named configuration values with built-in defaults, exposed
 * through a single shared instance. Five are counts: tries per fragment, default 3; per manifest,
 * 1; for CDN errors, 5; for network errors, 10; and switches per window, 3. Two are windows in
 * seconds: errors are remembered for 60 and switches for 300.
 */
package com.amazon.avod.content.urlvending;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.media.framework.config.TimeConfigurationValue;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Server-overridable limits for switching content URLs (CDNs) after download failures.
 */
public class CdnSwitchConfig extends MediaConfigBase {
    /**
     * The package-private constructor makes this the instance other packages use.
     */
    public static final CdnSwitchConfig INSTANCE = new CdnSwitchConfig();

    /**
     * Each key is the name the value is looked up by, and the second argument is its default.
     */
    private final ConfigurationValue<Integer> mMaxNumberTriesPerFragment = newIntConfigValue("cdnSwitch_maxNumberTriesPerFragment", 3);
    private final ConfigurationValue<Integer> mMaxNumberTriesPerManifest = newIntConfigValue("cdnSwitch_maxNumberTriesPerManifest", 1);
    private final ConfigurationValue<Integer> mMaxNumberTriesForCdnError = newIntConfigValue("cdnSwitch_maxNumberTriesForCdnError", 5);
    private final ConfigurationValue<Integer> mMaxNumberTriesForNetworkError = newIntConfigValue("cdnSwitch_maxNumberTriesForNetworkError", 10);
    private final ConfigurationValue<Integer> mMaxNumberOfCDNSwitchesPerWindow = newIntConfigValue("cdnSwitch_maxNumberOfCDNSwitchesPerWindow", 3);
    /**
     * Time values are keyed in seconds, with a TimeSpan default, and are returned as a TimeSpan.
     */
    private final TimeConfigurationValue mWindowToRememberErrors =
            newTimeConfigurationValue("cdnSwitch_windowToRememberErrorsSeconds", TimeSpan.fromSeconds(60), TimeUnit.SECONDS);
    private final TimeConfigurationValue mWindowToRememberCDNSwitches =
            newTimeConfigurationValue("cdnSwitch_windowToRememberCDNSwitchesSeconds", TimeSpan.fromSeconds(300), TimeUnit.SECONDS);

    CdnSwitchConfig() {
    }

    /**
     * Each getter calls getValue on every call, so this class caches nothing itself.
     */
    public int getMaxNumberTriesPerFragment() {
        return mMaxNumberTriesPerFragment.getValue();
    }

    public int getMaxNumberTriesPerManifest() {
        return mMaxNumberTriesPerManifest.getValue();
    }

    public int getMaxNumberTriesForCdnError() {
        return mMaxNumberTriesForCdnError.getValue();
    }

    public int getMaxNumberTriesForNetworkError() {
        return mMaxNumberTriesForNetworkError.getValue();
    }

    public int getMaxNumberOfCDNSwitchesPerWindow() {
        return mMaxNumberOfCDNSwitchesPerWindow.getValue();
    }

    @Nonnull
    public TimeSpan getWindowToRememberErrors() {
        return mWindowToRememberErrors.getValue();
    }

    @Nonnull
    public TimeSpan getWindowToRememberCDNSwitches() {
        return mWindowToRememberCDNSwitches.getValue();
    }
}
