package com.amazon.avod.ads.parser.vast;

import javax.annotation.Nullable;

/**
 * The AdParameters element: data passed to the creative, optionally XML-encoded.
 */
public class VastAdParameters {
    private final String mParameters;
    private final boolean mXmlEncoded;

    public VastAdParameters(@Nullable final String parameters, final boolean xmlEncoded) {
        mParameters = parameters;
        mXmlEncoded = xmlEncoded;
    }
}
