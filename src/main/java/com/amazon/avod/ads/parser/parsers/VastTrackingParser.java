package com.amazon.avod.ads.parser.parsers;

import com.amazon.avod.ads.parser.vast.VastOffset;
import com.amazon.avod.ads.parser.vast.VastTracking;
import com.amazon.avod.ads.parser.vast.VastTrackingEventType;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.net.URI;

import javax.annotation.Nonnull;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses a vast tracking.
 */
public class VastTrackingParser {

    /**
     * Parses the given XML parser beginning at the current node parser is on. Cursor will advance
     * till end of Tracking.
     *
     * @param aParser the xml parser parsing the VAST.
     * @return The VastTracking object.
     */
    @Nonnull
    public static VastTracking parse(@Nonnull final XmlPullParser aParser)
        throws XmlPullParserException, IOException {
        Preconditions.checkNotNull(aParser, "parser");

        // An absent event or offset attribute stays null and is passed to VastTracking as null.
        VastTrackingEventType type = null;
        VastOffset trackingOffset = null;

        int attributeCount = aParser.getAttributeCount();

        // Attributes must be read while the cursor is on the start tag. parseUri then consumes the
        // element's text and moves past it.
        for (int i = 0; i < attributeCount; i++) {
            final String attributeName = aParser.getAttributeName(i);
            final String attributeValue = aParser.getAttributeValue(i);

            if (attributeName.equals("event")) {
                type = ParserUtils.enumValueOf(VastTrackingEventType.class, attributeValue);
            } else if (attributeName.equals("offset")) {
                trackingOffset = VastOffset.parseXmlString(attributeValue);
            }
        }

        // Parse Contents
        final URI trackingURI = ParserUtils.parseUri(aParser, "Tracking");

        return new VastTracking(type, trackingOffset, trackingURI);
    }
}
