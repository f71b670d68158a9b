/*
 * Turns a CompanionClickTracking element into a VastVideoClickLink. The link pairs the optional id
 * attribute with the URI in the element's text, the same shape used for the linear VideoClicks
 * links.
 */
package com.amazon.avod.ads.parser.parsers;

import com.amazon.avod.ads.parser.vast.VastVideoClickLink;
import com.google.common.base.Preconditions;

import java.io.IOException;

import javax.annotation.Nonnull;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses a CompanionClickTracking element. Cursor will advance till end of CompanionClickTracking.
 */
public class VastCompanionClickTrackingParser {
    /**
     * The id is read on the start tag, before parseUri consumes the element's text. A missing id
     * attribute gives a null id.
     */
    @Nonnull
    public static VastVideoClickLink parse(@Nonnull final XmlPullParser aParser) throws XmlPullParserException, IOException {
        Preconditions.checkNotNull(aParser, "parser");
        final String id = aParser.getAttributeValue(null, "id");
        return new VastVideoClickLink(id, ParserUtils.parseUri(aParser, "CompanionClickTracking"));
    }
}
