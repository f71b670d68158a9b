package com.amazon.avod.media.framework.config.profiles;

import javax.annotation.Nullable;

/**
 * The playback profiles a third party device can be put in.
 */
public enum ThirdPartyProfileName {
    SD,
    SD_MEDIACODEC_SOFTWARE_PLAYREADY,
    HD,
    HD_HEVC,
    HDR,
    UHD_HDR;

    /**
     * @return the profile's name as server configuration lists it
     */
    public String getValue() {
        return name();
    }

    /**
     * @return the profile with the given name (case ignored), or null if there is none.
     */
    @Nullable
    public static ThirdPartyProfileName fromProfileString(@Nullable final String profileName) {
        for (final ThirdPartyProfileName name : values()) {
            if (name.name().equalsIgnoreCase(profileName)) {
                return name;
            }
        }
        return null;
    }
}
