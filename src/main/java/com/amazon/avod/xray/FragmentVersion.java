package com.amazon.avod.xray;

import com.amazon.avod.util.json.NamedEnum;

/**
 * The kind of an X-Ray fragment as the service names it in the fragment's "version" field; it
 * chooses the fragment's concrete type when parsing.
 */
public enum FragmentVersion implements NamedEnum {
    SWIFT_V1("swiftV1"),
    LIVE_SWIFT_V1("liveSwiftV1");

    private final String mValue;

    FragmentVersion(final String value) {
        mValue = value;
    }

    @Override
    public String getValue() {
        return mValue;
    }
}
