/*
 * Process-wide singleton of server-driven DASH playback settings, each read from its
 * ConfigurationValue whenever a getter is called, since nothing is cached in this class.
 */
package com.amazon.avod.media.framework.config;

import amazon.android.config.ConfigurationValue;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Server settings for DASH playback.
 */
public class DashConfig extends MediaConfigBase {
    private static final DashConfig INSTANCE = new DashConfig();

    /**
     * Both switches default to false, so with no server value Widevine and the parsed-manifest
     * check stay off.
     */
    private final ConfigurationValue<Boolean> mIsWidevineEnabled =
            newBooleanConfigValue("playback.dash.isWidevineEnabled", false);
    private final ConfigurationValue<Boolean> mIsDashManifestValidateParsedObjectGraphEnabled =
            newBooleanConfigValue("playback.dash.isDashManifestValidateParsedObjectGraphEnabled", false);
    /**
     * "schemeIdUri,value" tags of the supplemental properties that mark a DD+ track as Atmos.
     */
    private final ConfigurationValue<List<String>> mValidAtmosSupplementalProperties =
            newSemicolonDelimitedStringListConfigurationValue("playback.dash.validAtmosSupplementalProperties",
                    new String[] { "tag:dolby.com,2018:dash:EC3_ExtensionType:2018,JOC" });

    @Nonnull
    public static DashConfig getInstance() {
        return INSTANCE;
    }

    /**
     * Private, so getInstance() is the only way to reach these settings.
     */
    private DashConfig() {
    }

    /**
     * @return whether DASH content is played with Widevine rather than PlayReady
     */
    public boolean isWidevineEnabled() {
        return mIsWidevineEnabled.getValue();
    }

    public boolean getIsDashManifestValidateParsedObjectGraphEnabled() {
        return mIsDashManifestValidateParsedObjectGraphEnabled.getValue();
    }

    @Nonnull
    public List<String> getValidAtmosSupplementalProperties() {
        // With no server value this is the one-entry default list; a server value is read as a
        // semicolon-delimited list.
        return mValidAtmosSupplementalProperties.getValue();
    }
}
