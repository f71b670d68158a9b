/*
 * Builds a VastAdParameters from the AdParameters element under the cursor. It reads the
 * xmlEncoded attribute first and then the element's text as the parameters payload.
 */
package com.amazon.avod.ads.parser.parsers;

import com.amazon.avod.ads.parser.vast.VastAdParameters;
import com.google.common.base.Preconditions;

import java.io.IOException;

import javax.annotation.Nonnull;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses an AdParameters element. Cursor will advance till end of AdParameters.
 */
public class VastAdParametersParser {
    /**
     * The xmlEncoded attribute is read while the parser is still on the START_TAG event, because
     * getTextNode then advances the cursor past it. An absent attribute is handed to
     * ParserUtils.parseBoolean as null.
     */
    @Nonnull
    public static VastAdParameters parse(@Nonnull final XmlPullParser aParser) throws XmlPullParserException, IOException {
        Preconditions.checkNotNull(aParser, "parser");
        final boolean xmlEncoded = ParserUtils.parseBoolean(aParser.getAttributeValue(null, "xmlEncoded"));
        return new VastAdParameters(ParserUtils.getTextNode(aParser, "AdParameters"), xmlEncoded);
    }
}
