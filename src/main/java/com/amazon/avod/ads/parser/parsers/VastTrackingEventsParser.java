/*
 * Walks a TrackingEvents element tag by tag and hands each Tracking start tag to
 * VastTrackingParser. It returns the results as an immutable list in document order, which the
 * linear and non-linear parsers use as their tracking lists.
 */
package com.amazon.avod.ads.parser.parsers;

import com.amazon.avod.ads.parser.vast.VastTracking;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nonnull;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses a TrackingEvents element into its Tracking entries, in document order. Cursor will advance till
 * end of TrackingEvents.
 */
public class VastTrackingEventsParser {
    @Nonnull
    public static List<VastTracking> parse(@Nonnull final XmlPullParser aParser) throws XmlPullParserException, IOException {
        Preconditions.checkNotNull(aParser, "parser");
        final ImmutableList.Builder<VastTracking> trackings = ImmutableList.builder();
        // Only Tracking START_TAG events are parsed, so end tags and other elements are stepped
        // over. With no Tracking children the result is an empty list, never null.
        while (!ParserUtils.closingTagReached(aParser, "TrackingEvents")) {
            aParser.nextTag();
            if ("Tracking".equals(aParser.getName()) && aParser.getEventType() == XmlPullParser.START_TAG) {
                trackings.add(VastTrackingParser.parse(aParser));
            }
        }
        return trackings.build();
    }
}
