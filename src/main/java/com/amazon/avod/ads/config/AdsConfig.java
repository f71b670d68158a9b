/*
 * Provides a lazily created singleton server config holding the set of live ad tracking event
 * names that LiveBeacons accepts, with the six listed VAST event names as the default.
 */
package com.amazon.avod.ads.config;

import amazon.android.config.ConfigurationValue;
import amazon.android.config.ServerConfigBase;

import com.amazon.avod.ads.parser.vast.VastTrackingEventType;
import com.google.common.base.Joiner;

import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Config class
 */

public class AdsConfig extends ServerConfigBase {
    private final static String LIVE_SUPPORTED_TRACKING_EVENTS_KEY              = "ads_liveSupportedTrackingEvents";

    /**
     * The defaults are joined with ';' and split on ';' again, so a server value is written the
     * same way, e.g. start;complete. Each name must match a VastTrackingEventType constant, since
     * LiveBeacons passes it to Enum.valueOf, and a beacon with an unknown name is logged and
     * dropped.
     */
    private final ConfigurationValue<Set<String>> mLiveSupportedAdTrackingEvents =
            newSemicolonDelimitedStringSetConfigurationValue(
                    LIVE_SUPPORTED_TRACKING_EVENTS_KEY, new String[]{
                            VastTrackingEventType.impression.name(),
                            VastTrackingEventType.start.name(),
                            VastTrackingEventType.firstQuartile.name(),
                            VastTrackingEventType.midpoint.name(),
                            VastTrackingEventType.thirdQuartile.name(),
                            VastTrackingEventType.complete.name()
                    });

    private static AdsConfig INSTANCE;

    /**
     * synchronized keeps two threads from each creating an instance on first use.
     */
    public static synchronized AdsConfig getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new AdsConfig();
        }
        return INSTANCE;
    }

    private AdsConfig() {
    }

    @Nonnull
    public Set<String> getLiveSupportedAdTrackingEvents() {
        return mLiveSupportedAdTrackingEvents.getValue();
    }

    protected ConfigurationValue<Set<String>> newSemicolonDelimitedStringSetConfigurationValue(@Nonnull final String key,
                                                                                               @Nonnull final String[] defaultsWithoutDelimiters) {
        return newStringSetConfigValue(key, Joiner.on(";").join(defaultsWithoutDelimiters), ";");
    }
}
