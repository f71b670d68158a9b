/*
 * Reads a NonLinearAds element: one shared TrackingEvents list plus every NonLinear child. Each
 * NonLinear goes through parseNonLinear, which returns the wrapper or inline form depending on
 * whether it holds a resource. Attributes are read on each start tag before its children. Every
 * child parser stops at its own closing tag, so the loops continue in document order and unknown
 * children are stepped over.
 */
package com.amazon.avod.ads.parser.parsers;

import com.amazon.avod.ads.parser.vast.VastInlineNonLinear;
import com.amazon.avod.ads.parser.vast.VastNonLinearAds;
import com.amazon.avod.ads.parser.vast.VastResource;
import com.amazon.avod.ads.parser.vast.VastTimeSpan;
import com.amazon.avod.ads.parser.vast.VastTracking;
import com.amazon.avod.ads.parser.vast.VastWrapperNonLinear;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.net.URI;
import java.util.List;

import javax.annotation.Nonnull;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses a NonLinearAds element. A NonLinear with a resource (an InLine one) gives a
 * {@link VastInlineNonLinear}; one without gives a {@link VastWrapperNonLinear}. Cursor will advance till end
 * of NonLinearAds.
 */
public class VastInlineNonLinearAdsParser {

    @Nonnull
    public static VastNonLinearAds parse(@Nonnull final XmlPullParser aParser) throws XmlPullParserException, IOException {
        Preconditions.checkNotNull(aParser, "parser");
        // An empty default keeps the list non-null when TrackingEvents is absent. A later
        // TrackingEvents replaces an earlier one.
        List<VastTracking> trackingEvents = ImmutableList.of();
        final ImmutableList.Builder<VastWrapperNonLinear> nonLinears = ImmutableList.builder();
        while (!ParserUtils.closingTagReached(aParser, "NonLinearAds")) {
            aParser.nextTag();
            final String name = aParser.getName();
            if (name.equals("TrackingEvents")) {
                trackingEvents = VastTrackingEventsParser.parse(aParser);
            } else if (name.equals("NonLinear")) {
                nonLinears.add(parseNonLinear(aParser));
            }
        }
        return new VastNonLinearAds(trackingEvents, nonLinears.build());
    }

    /**
     * The declared type is the wrapper. A NonLinear holding a resource comes back as
     * VastInlineNonLinear, the subtype that also carries the resource and the click-through.
     */
    private static VastWrapperNonLinear parseNonLinear(final XmlPullParser aParser) throws XmlPullParserException, IOException {
        // Unlike the linear MediaFile sizes, absent size attributes stay null here instead of
        // defaulting to 0.
        final Integer width = parseInteger(aParser, "width");
        final Integer height = parseInteger(aParser, "height");
        final Integer expandedWidth = parseInteger(aParser, "expandedWidth");
        final Integer expandedHeight = parseInteger(aParser, "expandedHeight");
        final String scalable = aParser.getAttributeValue(null, "scalable");
        final String maintainAspectRatio = aParser.getAttributeValue(null, "maintainAspectRatio");
        final String minSuggestedDuration = aParser.getAttributeValue(null, "minSuggestedDuration");
        VastResource resource = null;
        URI clickThrough = null;
        final ImmutableList.Builder<URI> clickTracking = ImmutableList.builder();

        // A later resource child overwrites an earlier one. NonLinearClickTracking URIs that come
        // back null are dropped from the list.
        while (!ParserUtils.closingTagReached(aParser, "NonLinear")) {
            aParser.nextTag();
            final String name = aParser.getName();
            if (name.equals("StaticResource")) {
                resource = VastResourceStaticParser.parse(aParser);
            } else if (name.equals("IFrameResource")) {
                resource = VastResourceIFrameParser.parse(aParser);
            } else if (name.equals("HTMLResource")) {
                resource = VastResourceHTMLParser.parse(aParser);
            } else if (name.equals("NonLinearClickThrough")) {
                clickThrough = ParserUtils.parseUri(aParser, name);
            } else if (name.equals("NonLinearClickTracking")) {
                final URI uri = ParserUtils.parseUri(aParser, name);
                if (uri != null) {
                    clickTracking.add(uri);
                }
            }
        }

        // These optional attributes are converted only when present. An absent scalable gives null
        // rather than false, and an absent minSuggestedDuration gives null rather than a zero
        // span.
        final Boolean isScalable = scalable == null ? null : ParserUtils.parseBoolean(scalable);
        final Boolean isMaintainAspectRatio = maintainAspectRatio == null ? null : ParserUtils.parseBoolean(maintainAspectRatio);
        final VastTimeSpan minDuration = minSuggestedDuration == null ? null : VastTimeSpan.parseXmlTime(minSuggestedDuration);
        // Without a resource, any NonLinearClickThrough read above is discarded, because the
        // wrapper constructor has no argument for it.
        if (resource == null) {
            return new VastWrapperNonLinear(width, height, expandedWidth, expandedHeight, isScalable, isMaintainAspectRatio,
                    minDuration, clickTracking.build());
        }
        return new VastInlineNonLinear(width, height, expandedWidth, expandedHeight, isScalable, isMaintainAspectRatio,
                minDuration, clickTracking.build(), resource, clickThrough);
    }

    /**
     * The nullable counterpart of VastInlineLinearParser.parseIntAttribute: an absent attribute
     * gives null instead of a default.
     */
    private static Integer parseInteger(final XmlPullParser aParser, final String attributeName) {
        final String value = aParser.getAttributeValue(null, attributeName);
        return value == null ? null : ParserUtils.parseInt(value);
    }
}
