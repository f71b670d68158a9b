/*
 * Reads a VMAP or VAST string with one XmlPullParser cursor and one method per element kind. Each
 * method starts on its element's start tag and loops on ParserUtils.closingTagReached until the
 * matching end tag. It reads only the children it knows; that helper steps over the rest. A VAST
 * document nested in a VMAP AdSource goes through the same parseVast as a standalone one, so both
 * give the same VastDocument model. Ads and ad breaks keep document order, and bad structure
 * surfaces as a VastException or an XmlPullParserException.
 */
package com.amazon.avod.ads.parser;

import android.util.Xml;

import com.amazon.avod.ads.parser.parsers.ParserUtils;
import com.amazon.avod.ads.parser.parsers.VastError;
import com.amazon.avod.ads.parser.parsers.VastExtensionParser;
import com.amazon.avod.ads.parser.parsers.VastInlineCreativeParser;
import com.amazon.avod.ads.parser.vast.VastAd;
import com.amazon.avod.ads.parser.vast.VastDocument;
import com.amazon.avod.ads.parser.vast.VastException;
import com.amazon.avod.ads.parser.vast.VastExtension;
import com.amazon.avod.ads.parser.vast.VastInlineCreative;
import com.amazon.avod.ads.parser.vast.VastOffset;
import com.amazon.avod.ads.parser.vmap.VmapAdBreak;
import com.amazon.avod.ads.parser.vmap.VmapDocument;
import com.amazon.avod.ads.parser.vmap.VmapTracking;
import com.amazon.avod.ads.parser.vmap.VmapTrackingEventType;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Entry point of the VAST/VMAP parsing: turns a VMAP document (ad breaks, each with an embedded VAST document
 * or the URI of one) or a VAST document (ads) into the parser model. Element names are matched without their
 * namespace prefix (vmap:AdBreak is AdBreak).
 */
public final class VastVmapParser {
    private VastVmapParser() {
    }

    @Nonnull
    public static VmapDocument loadVmapDocument(@Nonnull final String vmapXml) throws XmlPullParserException, IOException {
        // newParser leaves the cursor on the root start tag, so the version attribute is read
        // there before the loop moves off it.
        final XmlPullParser parser = newParser(vmapXml, "VMAP");
        final String version = parser.getAttributeValue(null, "version");
        final ImmutableList.Builder<VmapAdBreak> adBreaks = ImmutableList.builder();
        // On the first pass the cursor is still on the VMAP start tag, which closingTagReached
        // leaves alone because its name matches; unknown child start tags are skipped by it on the
        // following pass.
        while (!ParserUtils.closingTagReached(parser, "VMAP")) {
            // nextTag throws if it meets non-whitespace text between tags, so stray text in the
            // document fails the parse.
            parser.nextTag();
            // nextTag also stops on end tags, so the event-type check makes sure only an AdBreak
            // start tag begins a break.
            if ("AdBreak".equals(parser.getName()) && parser.getEventType() == XmlPullParser.START_TAG) {
                adBreaks.add(parseAdBreak(parser));
            }
        }
        return new VmapDocument(version, adBreaks.build());
    }

    @Nonnull
    public static VastDocument loadVastDocument(@Nonnull final String vastXml) throws XmlPullParserException, IOException {
        return parseVast(newParser(vastXml, "VAST"));
    }

    private static XmlPullParser newParser(@Nonnull final String xml, @Nonnull final String rootName)
            throws XmlPullParserException, IOException {
        Preconditions.checkNotNull(xml, "xml");
        final XmlPullParser parser = Xml.newPullParser();
        // With namespace processing on, getName returns the local name, which is how prefixed tags
        // match the plain names used throughout.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(new StringReader(xml));
        // Moves past the XML declaration and comments to the first start tag; a VMAP passed to
        // loadVastDocument fails the root check below.
        parser.nextTag();
        if (!rootName.equals(parser.getName())) {
            throw new VastException(VastError.ROOT_ELEMENT_MISSING);
        }
        return parser;
    }

    private static VmapAdBreak parseAdBreak(final XmlPullParser parser) throws XmlPullParserException, IOException {
        final String breakId = parser.getAttributeValue(null, "breakId");
        final String breakType = parser.getAttributeValue(null, "breakType");
        final VastOffset timeOffset = VastOffset.parseXmlString(parser.getAttributeValue(null, "timeOffset"));
        String adSourceId = null;
        // Both flags default to true when the attribute is absent; when it is present, only "true"
        // or "1" keep them true, so "yes" or "false" turns them off.
        boolean allowMultipleAds = true;
        boolean followRedirects = true;
        VastDocument vastAdData = null;
        URI adTagUri = null;
        final ImmutableList.Builder<VmapTracking> trackingEvents = ImmutableList.builder();

        while (!ParserUtils.closingTagReached(parser, "AdBreak")) {
            parser.nextTag();
            final String name = parser.getName();
            if (name.equals("AdSource")) {
                adSourceId = parser.getAttributeValue(null, "id");
                final String allowMultiple = parser.getAttributeValue(null, "allowMultipleAds");
                allowMultipleAds = allowMultiple == null || ParserUtils.parseBoolean(allowMultiple);
                final String follow = parser.getAttributeValue(null, "followRedirects");
                followRedirects = follow == null || ParserUtils.parseBoolean(follow);
                while (!ParserUtils.closingTagReached(parser, "AdSource")) {
                    parser.nextTag();
                    // If VASTAdData holds several VAST elements, each is parsed and the last one
                    // wins; a source can end with both VAST data and a tag URI set.
                    if ("VASTAdData".equals(parser.getName())) {
                        while (!ParserUtils.closingTagReached(parser, "VASTAdData")) {
                            parser.nextTag();
                            if ("VAST".equals(parser.getName())) {
                                vastAdData = parseVast(parser);
                            }
                        }
                    } else if ("AdTagURI".equals(parser.getName())) {
                        adTagUri = ParserUtils.parseUri(parser, "AdTagURI");
                    }
                }
            } else if (name.equals("TrackingEvents")) {
                while (!ParserUtils.closingTagReached(parser, "TrackingEvents")) {
                    parser.nextTag();
                    // Each Tracking start tag becomes one entry; an unknown event name gives a
                    // null event rather than an error, and empty text gives a null URI.
                    if ("Tracking".equals(parser.getName()) && parser.getEventType() == XmlPullParser.START_TAG) {
                        final VmapTrackingEventType event =
                                ParserUtils.enumValueOf(VmapTrackingEventType.class, parser.getAttributeValue(null, "event"));
                        trackingEvents.add(new VmapTracking(event, ParserUtils.parseUri(parser, "Tracking")));
                    }
                }
            }
        }
        // Missing attributes stay null, and a break without an AdSource has neither VAST data nor
        // a tag URI.
        return new VmapAdBreak(breakId, breakType, timeOffset, adSourceId, allowMultipleAds, followRedirects,
                vastAdData, adTagUri, trackingEvents.build());
    }

    private static VastDocument parseVast(final XmlPullParser parser) throws XmlPullParserException, IOException {
        final String version = parser.getAttributeValue(null, "version");
        final ImmutableList.Builder<VastAd> ads = ImmutableList.builder();
        final ImmutableList.Builder<URI> errors = ImmutableList.builder();
        while (!ParserUtils.closingTagReached(parser, "VAST")) {
            parser.nextTag();
            final String name = parser.getName();
            // Error children of VAST are document-level error URIs, kept apart from the per-ad
            // ones collected in parseAdContent.
            if (name.equals("Ad")) {
                ads.add(parseAd(parser));
            } else if (name.equals("Error")) {
                addUri(errors, ParserUtils.parseUri(parser, name));
            }
        }
        return new VastDocument(version, ads.build(), errors.build());
    }

    private static VastAd parseAd(final XmlPullParser parser) throws XmlPullParserException, IOException {
        final String id = parser.getAttributeValue(null, "id");
        final String sequence = parser.getAttributeValue(null, "sequence");
        VastAd ad = null;
        while (!ParserUtils.closingTagReached(parser, "Ad")) {
            parser.nextTag();
            final String name = parser.getName();
            if (name.equals("InLine") || name.equals("Wrapper")) {
                // A non-numeric sequence attribute throws NumberFormatException from parseInt; if
                // an Ad holds both InLine and Wrapper, the later one is kept.
                ad = parseAdContent(parser, name, id, sequence == null ? null : ParserUtils.parseInt(sequence));
            }
        }
        // An Ad with neither an InLine nor a Wrapper child fails the whole document instead of
        // being dropped.
        if (ad == null) {
            throw new VastException(VastError.AD_MISSING_CONTENT);
        }
        return ad;
    }

    /**
     * Parses an InLine or Wrapper element (named {@code tagName}).
     */
    private static VastAd parseAdContent(final XmlPullParser parser, final String tagName, @Nullable final String id,
            @Nullable final Integer sequence) throws XmlPullParserException, IOException {
        String adSystem = null;
        URI vastAdTagUri = null;
        final ImmutableList.Builder<URI> impressions = ImmutableList.builder();
        final ImmutableList.Builder<URI> errors = ImmutableList.builder();
        // Creatives and extensions default to empty lists so an ad without those elements still
        // builds; a second Creatives or Extensions element replaces the first.
        List<VastInlineCreative> creatives = ImmutableList.of();
        List<VastExtension> extensions = ImmutableList.of();
        while (!ParserUtils.closingTagReached(parser, tagName)) {
            parser.nextTag();
            final String name = parser.getName();
            if (name.equals("AdSystem")) {
                adSystem = ParserUtils.getTextNode(parser, name);
            } else if (name.equals("VASTAdTagURI")) {
                vastAdTagUri = ParserUtils.parseUri(parser, name);
            } else if (name.equals("Impression")) {
                // Impression and Error URIs accumulate across repeated elements, and elements
                // without text are left out.
                addUri(impressions, ParserUtils.parseUri(parser, name));
            } else if (name.equals("Error")) {
                addUri(errors, ParserUtils.parseUri(parser, name));
            } else if (name.equals("Creatives")) {
                creatives = parseCreatives(parser);
            } else if (name.equals("Extensions")) {
                extensions = parseExtensions(parser);
            }
        }
        // Only a wrapper must point to another VAST document; an InLine that carries a
        // VASTAdTagURI simply keeps it.
        if (tagName.equals("Wrapper") && vastAdTagUri == null) {
            throw new VastException(VastError.WRAPPER_MISSING_AD_TAG_URI);
        }
        return new VastAd(id, sequence, adSystem, vastAdTagUri, impressions.build(), errors.build(), creatives, extensions);
    }

    private static List<VastInlineCreative> parseCreatives(final XmlPullParser parser) throws XmlPullParserException, IOException {
        final ImmutableList.Builder<VastInlineCreative> creatives = ImmutableList.builder();
        while (!ParserUtils.closingTagReached(parser, "Creatives")) {
            parser.nextTag();
            // Only Creative start tags are handed on; like every element parser,
            // VastInlineCreativeParser ends on the Creative end tag, so the loop continues from
            // there.
            if ("Creative".equals(parser.getName()) && parser.getEventType() == XmlPullParser.START_TAG) {
                creatives.add(VastInlineCreativeParser.parse(parser));
            }
        }
        return creatives.build();
    }

    private static List<VastExtension> parseExtensions(final XmlPullParser parser) throws XmlPullParserException, IOException {
        final ImmutableList.Builder<VastExtension> extensions = ImmutableList.builder();
        while (!ParserUtils.closingTagReached(parser, "Extensions")) {
            parser.nextTag();
            if ("Extension".equals(parser.getName()) && parser.getEventType() == XmlPullParser.START_TAG) {
                extensions.add(VastExtensionParser.parse(parser));
            }
        }
        return extensions.build();
    }

    /**
     * parseUri returns null for empty elements, and ImmutableList.Builder.add throws on null, so
     * nulls are filtered out here.
     */
    private static void addUri(final ImmutableList.Builder<URI> uris, @Nullable final URI uri) {
        if (uri != null) {
            uris.add(uri);
        }
    }
}
