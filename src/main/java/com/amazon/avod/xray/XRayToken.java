/*
 * Lists X-Ray tokens as enum constants, each holding the string that stands for it in JSON, and
 * maps such strings back to constants.
 */
package com.amazon.avod.xray;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

/**
 * X-Ray token definitions.
 */
public enum XRayToken implements NamedEnum {
    XRAY_ANDROID_MOBILE_2019_V2("XRAY_ANDROID_MOBILE_2019_V2"),
    XRAY_WEB_2020_V1("XRAY_WEB_2020_V1"),
    XRAY_ANDROID_MOBILE_2019_V1("XRAY_ANDROID_MOBILE_2019_V1"),
    ELECTRON("ELECTRON"),
    INCEPTION_LITE_V1("INCEPTION_LITE_V1"),
    XRAY_IOS_MOBILE_2020_V1("XRAY_IOS_MOBILE_2020_V1"),
    XRAY_3PLR_2020_V1("XRAY_3PLR_2020_V1"),
    POSITRON("POSITRON"),
    INCEPTION_LITE_FILMO_PLAYER_V2("INCEPTION_LITE_FILMO_PLAYER_V2"),
    XRAY_ANDROID_TV_2019_V1("XRAY_ANDROID_TV_2019_V1"),
    XRAY_ANDROID_TV_2019_V2("XRAY_ANDROID_TV_2019_V2"),
    INCEPTION_FILMO_V1("INCEPTION_FILMO_V1"),
    TIMESTONE_LIVE_MLB("TIMESTONE_LIVE_MLB"),
    INCEPTION_WIDGETS_API("INCEPTION_WIDGETS_API"),
    XRAY_ANDROID_TV_2020_V1("XRAY_ANDROID_TV_2020_V1"),
    XRAY_WEB_2019_V1("XRAY_WEB_2019_V1"),
    XRAY_WEB_2019_V2("XRAY_WEB_2019_V2"),
    XRAY_ANDROID_MOBILE_2020_V1("XRAY_ANDROID_MOBILE_2020_V1"),
    NEUTRON("NEUTRON"),
    TIMESTONE_LIVE_NBA("TIMESTONE_LIVE_NBA"),
    PHOTON("PHOTON"),
    INCEPTION_LITE_FILMO_ETUE_V1("INCEPTION_LITE_FILMO_ETUE_V1"),
    XRAY_3PLR_2019_V1("XRAY_3PLR_2019_V1"),
    INCEPTION_LITE_FILMO_V1("INCEPTION_LITE_FILMO_V1"),
    XRAY_3PLR_2019_V2("XRAY_3PLR_2019_V2"),
    INCEPTION_LITE_FILMO_V2("INCEPTION_LITE_FILMO_V2"),
    XRAY_EPL_LOAD_GENERATOR("XRAY_EPL_LOAD_GENERATOR"),
    TIMESTONE_LIVE_NFL("TIMESTONE_LIVE_NFL"),
    XRAY_IOS_MOBILE_2019_V1("XRAY_IOS_MOBILE_2019_V1"),
    XRAY_IOS_MOBILE_2019_V2("XRAY_IOS_MOBILE_2019_V2");

    /**
     * The string form of the constant; for every constant here it matches the constant's name
     * exactly.
     */
    private final String strValue;

    XRayToken(final String value) {
        this.strValue = value;
    }

    /**
     * Returns the string form, which forValue maps back to this same constant.
     */
    @Override
    public String getValue() {
        return this.strValue;
    }

    /**
     * Searches all constants in declaration order for an exact, case-sensitive match. An unknown
     * string returns null rather than throwing, so callers must check the result. A null argument
     * throws NullPointerException.
     */
    public static XRayToken forValue(final String value) {
        Preconditions.checkNotNull(value);

        for (XRayToken v : values()) {
            if (v.strValue.equals(value)) {
                return v;
            }
        }

        return null;
    }
}
