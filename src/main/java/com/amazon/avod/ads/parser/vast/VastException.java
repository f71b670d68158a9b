package com.amazon.avod.ads.parser.vast;

import com.amazon.avod.ads.parser.parsers.VastError;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Thrown when a VAST document is well-formed XML but breaks a rule of the VAST schema.
 */
public class VastException extends XmlPullParserException {
    private final VastError mError;

    public VastException(final VastError error) {
        super(error.getMessage());
        mError = error;
    }

    public VastError getError() {
        return mError;
    }
}
