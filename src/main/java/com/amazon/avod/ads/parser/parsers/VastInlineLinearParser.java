/*
 * Reads a Linear element tag by tag and hands each child to a sub-parser or private helper:
 * Duration, TrackingEvents, VideoClicks, MediaFiles and Icons. Each helper advances to its own
 * closing tag, so the outer loop resumes at the next sibling, and unknown children are stepped
 * over. Everything collects into locals, and whether a Duration was seen picks the result type:
 * inline with duration, skip offset and media files, or wrapper without them. parseIntAttribute is
 * shared at package level for integer attributes that have a default.
 */
package com.amazon.avod.ads.parser.parsers;

import com.amazon.avod.ads.parser.vast.VastException;
import com.amazon.avod.ads.parser.vast.VastIcon;
import com.amazon.avod.ads.parser.vast.VastIconClicks;
import com.amazon.avod.ads.parser.vast.VastInlineLinear;
import com.amazon.avod.ads.parser.vast.VastMediaFile;
import com.amazon.avod.ads.parser.vast.VastOffset;
import com.amazon.avod.ads.parser.vast.VastResource;
import com.amazon.avod.ads.parser.vast.VastTimeSpan;
import com.amazon.avod.ads.parser.vast.VastTracking;
import com.amazon.avod.ads.parser.vast.VastVideoClickLink;
import com.amazon.avod.ads.parser.vast.VastVideoClicks;
import com.amazon.avod.ads.parser.vast.VastWrapperLinear;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.net.URI;
import java.util.List;

import javax.annotation.Nonnull;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses a Linear element. A Linear with a Duration (as every InLine linear has) gives a
 * {@link VastInlineLinear}; one without (a Wrapper's linear) gives a {@link VastWrapperLinear}. Cursor will
 * advance till end of Linear.
 */
public class VastInlineLinearParser {

    /**
     * The declared type is VastWrapperLinear. An inline result is a VastInlineLinear instance,
     * which takes the same tracking, clicks and icons plus duration, skip offset and media files.
     */
    @Nonnull
    public static VastWrapperLinear parse(@Nonnull final XmlPullParser aParser) throws XmlPullParserException, IOException {
        Preconditions.checkNotNull(aParser, "parser");

        // Read on the Linear start tag before the loop moves the cursor. An absent skipoffset
        // leaves skipOffset null instead of being parsed.
        final String skipOffsetValue = aParser.getAttributeValue(null, "skipoffset");
        final VastOffset skipOffset = skipOffsetValue == null ? null : VastOffset.parseXmlString(skipOffsetValue);
        // Stays null unless a Duration child appears, and that null is what later selects the
        // wrapper result.
        VastTimeSpan duration = null;
        // An empty default, so a Linear without TrackingEvents still passes a non-null list. A
        // second TrackingEvents would replace the first.
        List<VastTracking> trackingEvents = ImmutableList.of();
        VastVideoClicks videoClicks = null;
        final ImmutableList.Builder<VastMediaFile> mediaFiles = ImmutableList.builder();
        final ImmutableList.Builder<VastIcon> icons = ImmutableList.builder();

        // Each pass moves to the next start or end tag. Children handled by helpers leave the
        // cursor at their own closing tag, so the following nextTag reaches the next sibling.
        while (!ParserUtils.closingTagReached(aParser, "Linear")) {
            aParser.nextTag();
            final String name = aParser.getName();
            if (name.equals("Duration")) {
                final String text = ParserUtils.getTextNode(aParser, name);
                // A Duration with no text still counts as present. It becomes the zero time span,
                // so the result is an inline linear of zero length rather than a wrapper.
                duration = text == null ? VastTimeSpan.getZeroTimeSpan() : VastTimeSpan.parseXmlTime(text);
            } else if (name.equals("TrackingEvents")) {
                trackingEvents = VastTrackingEventsParser.parse(aParser);
            } else if (name.equals("VideoClicks")) {
                videoClicks = parseVideoClicks(aParser);
            } else if (name.equals("MediaFiles")) {
                // An inner loop over MediaFiles that takes only MediaFile start tags. The
                // MediaFiles end tag exits it, and the outer loop then continues with the next
                // Linear child.
                while (!ParserUtils.closingTagReached(aParser, name)) {
                    aParser.nextTag();
                    if ("MediaFile".equals(aParser.getName()) && aParser.getEventType() == XmlPullParser.START_TAG) {
                        mediaFiles.add(parseMediaFile(aParser));
                    }
                }
            } else if (name.equals("Icons")) {
                while (!ParserUtils.closingTagReached(aParser, name)) {
                    aParser.nextTag();
                    if ("Icon".equals(aParser.getName()) && aParser.getEventType() == XmlPullParser.START_TAG) {
                        icons.add(parseIcon(aParser));
                    }
                }
            }
        }

        // When no Duration was seen, the collected media files and skip offset are dropped,
        // because the wrapper constructor takes only tracking, clicks and icons.
        if (duration == null) {
            return new VastWrapperLinear(trackingEvents, videoClicks, icons.build());
        }
        return new VastInlineLinear(trackingEvents, videoClicks, icons.build(), duration, skipOffset, mediaFiles.build());
    }

    /**
     * Gathers one ClickThrough and any number of ClickTracking and CustomClick links until the
     * VideoClicks closing tag. Each link is parsed by parseClickLink.
     */
    private static VastVideoClicks parseVideoClicks(final XmlPullParser aParser) throws XmlPullParserException, IOException {
        VastVideoClickLink clickThrough = null;
        final ImmutableList.Builder<VastVideoClickLink> clickTracking = ImmutableList.builder();
        final ImmutableList.Builder<VastVideoClickLink> customClick = ImmutableList.builder();
        while (!ParserUtils.closingTagReached(aParser, "VideoClicks")) {
            aParser.nextTag();
            final String name = aParser.getName();
            if (name.equals("ClickThrough")) {
                // A second ClickThrough replaces the first, so only the last one is kept.
                clickThrough = parseClickLink(aParser, name);
            } else if (name.equals("ClickTracking")) {
                clickTracking.add(parseClickLink(aParser, name));
            } else if (name.equals("CustomClick")) {
                customClick.add(parseClickLink(aParser, name));
            }
        }
        return new VastVideoClicks(clickThrough, clickTracking.build(), customClick.build());
    }

    /**
     * Shared by all three click kinds. The id attribute must be read on the start tag, before
     * parseUri advances through the element's text.
     */
    private static VastVideoClickLink parseClickLink(final XmlPullParser aParser, final String name)
            throws XmlPullParserException, IOException {
        final String id = aParser.getAttributeValue(null, "id");
        return new VastVideoClickLink(id, ParserUtils.parseUri(aParser, name));
    }

    /**
     * All attributes are read before parseUri leaves the start tag. Width and height default to 0
     * when absent. Bitrate, scalable and maintainAspectRatio are parsed only when present, so a
     * missing bitrate gives null, not 0.
     */
    private static VastMediaFile parseMediaFile(final XmlPullParser aParser) throws XmlPullParserException, IOException {
        final String delivery = aParser.getAttributeValue(null, "delivery");
        final String type = aParser.getAttributeValue(null, "type");
        final int width = parseIntAttribute(aParser, "width", 0);
        final int height = parseIntAttribute(aParser, "height", 0);
        final String bitrate = aParser.getAttributeValue(null, "bitrate");
        final String scalable = aParser.getAttributeValue(null, "scalable");
        final String maintainAspectRatio = aParser.getAttributeValue(null, "maintainAspectRatio");
        final URI uri = ParserUtils.parseUri(aParser, "MediaFile");
        return new VastMediaFile(uri, delivery, type, width, height,
                bitrate == null ? null : ParserUtils.parseInt(bitrate),
                scalable == null ? null : ParserUtils.parseBoolean(scalable),
                maintainAspectRatio == null ? null : ParserUtils.parseBoolean(maintainAspectRatio));
    }

    /**
     * Reads the attributes first, then the children until the Icon closing tag. Offset and
     * duration are time strings parsed only when present. If several resource children appear, the
     * last one wins. With none, RESOURCE_MISSING is thrown after the whole Icon has been consumed.
     */
    private static VastIcon parseIcon(final XmlPullParser aParser) throws XmlPullParserException, IOException {
        final String program = aParser.getAttributeValue(null, "program");
        final int width = parseIntAttribute(aParser, "width", 0);
        final int height = parseIntAttribute(aParser, "height", 0);
        final String xPosition = aParser.getAttributeValue(null, "xPosition");
        final String yPosition = aParser.getAttributeValue(null, "yPosition");
        final String offset = aParser.getAttributeValue(null, "offset");
        final String duration = aParser.getAttributeValue(null, "duration");
        VastResource resource = null;
        VastIconClicks iconClicks = null;
        URI iconViewTracking = null;

        while (!ParserUtils.closingTagReached(aParser, "Icon")) {
            aParser.nextTag();
            final String name = aParser.getName();
            if (name.equals("StaticResource")) {
                resource = VastResourceStaticParser.parse(aParser);
            } else if (name.equals("IFrameResource")) {
                resource = VastResourceIFrameParser.parse(aParser);
            } else if (name.equals("HTMLResource")) {
                resource = VastResourceHTMLParser.parse(aParser);
            } else if (name.equals("IconViewTracking")) {
                iconViewTracking = ParserUtils.parseUri(aParser, name);
            } else if (name.equals("IconClicks")) {
                iconClicks = parseIconClicks(aParser);
            }
        }
        if (resource == null) {
            throw new VastException(VastError.RESOURCE_MISSING);
        }
        return new VastIcon(program, width, height, xPosition, yPosition,
                offset == null ? null : VastTimeSpan.parseXmlTime(offset),
                duration == null ? null : VastTimeSpan.parseXmlTime(duration),
                resource, iconClicks, iconViewTracking);
    }

    /**
     * IconClickTracking entries whose URI comes back null are skipped, so the list holds only
     * non-null URIs. A repeated IconClickThrough keeps the last value.
     */
    private static VastIconClicks parseIconClicks(final XmlPullParser aParser) throws XmlPullParserException, IOException {
        URI clickThrough = null;
        final ImmutableList.Builder<URI> clickTracking = ImmutableList.builder();
        while (!ParserUtils.closingTagReached(aParser, "IconClicks")) {
            aParser.nextTag();
            final String name = aParser.getName();
            if (name.equals("IconClickThrough")) {
                clickThrough = ParserUtils.parseUri(aParser, name);
            } else if (name.equals("IconClickTracking")) {
                final URI uri = ParserUtils.parseUri(aParser, name);
                if (uri != null) {
                    clickTracking.add(uri);
                }
            }
        }
        return new VastIconClicks(clickThrough, clickTracking.build());
    }

    /**
     * Returns defaultValue when the attribute is absent, otherwise ParserUtils.parseInt of its
     * text. For example, a MediaFile with no height attribute gets height 0.
     */
    static int parseIntAttribute(final XmlPullParser aParser, final String attributeName, final int defaultValue) {
        final String value = aParser.getAttributeValue(null, attributeName);
        return value == null ? defaultValue : ParserUtils.parseInt(value);
    }
}
