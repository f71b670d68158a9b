/*
 * Reads one VAST Companion element from a pull parser positioned on its start tag and turns it
 * into a VastCompanion. Attributes are read first, while the cursor still sits on the start tag.
 * The loop then walks child tags until the closing Companion tag, handing each known child to its
 * own parser, which leaves the cursor at that child's end. Values default to null or zero when
 * absent, and the element must carry exactly one resource child or parsing fails.
 */
package com.amazon.avod.ads.parser.parsers;

import com.amazon.avod.ads.parser.vast.VastAdParameters;
import com.amazon.avod.ads.parser.vast.VastCompanion;
import com.amazon.avod.ads.parser.vast.VastException;
import com.amazon.avod.ads.parser.vast.VastResource;
import com.amazon.avod.ads.parser.vast.VastTracking;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.net.URI;
import java.util.List;

import javax.annotation.Nonnull;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses a companion node.
 */
public class VastCompanionParser {

    /**
     * Parses the given XML parser beginning at the current node parser is on. Cursor will advance
     * till end of Companion.
     *
     * @param aParser the xml parser parsing the VAST.
     * @return The VastCompanion object.
     */
    @Nonnull
    public static VastCompanion parse(@Nonnull final XmlPullParser aParser)
        throws XmlPullParserException, IOException
    {
        Preconditions.checkNotNull(aParser, "parser");

        String id = null;
        // Width and height fall back to 0 when the attribute is missing, while the asset and
        // expanded sizes stay null, so a missing value can be told apart from a real one.
        int width = 0;
        int height = 0;
        Integer assetWidth = null;
        Integer assetHeight = null;
        Integer expandedWidth = null;
        Integer expandedHeight = null;
        String apiFramework = null;
        // Collects every CompanionClickTracking child in document order; unlike the other
        // children, repeats are kept rather than replaced.
        final ImmutableList.Builder buildVastCompanionClickTracking = ImmutableList.builder();
        String adSlotID = null;
        VastResource vastResource = null;
        List<VastTracking> aVastTracking = null;
        URI uri = null;
        String altText = null;
        VastAdParameters adParameters = null;
        // Counts only the resource children (StaticResource, IFrameResource, HTMLResource);
        // AdParameters, AltText, click and tracking children do not add to it.
        int childTagCount = 0;
        
        // Parse attributes
        int attributeCount = aParser.getAttributeCount();
        // Must run before nextTag is called, since the attribute accessors refer to the tag the
        // cursor is on. Names are matched exactly, and unknown attributes are ignored.
        for (int i = 0; i < attributeCount; i++) {
            final String attributeName = aParser.getAttributeName(i);
            final String attributeValue = aParser.getAttributeValue(i);

            if (attributeName.equals("id")) {
                id = attributeValue;
            } else if (attributeName.equals("width")) {
                width = ParserUtils.parseInt(attributeValue);
            } else if (attributeName.equals("height")) {
                height = ParserUtils.parseInt(attributeValue);
            } else if (attributeName.equals("assetWidth")) {
                assetWidth = ParserUtils.parseInt(attributeValue);
            } else if (attributeName.equals("assetHeight")) {
                assetHeight = ParserUtils.parseInt(attributeValue);
            } else if (attributeName.equals("expandedWidth")) {
                expandedWidth = ParserUtils.parseInt(attributeValue);
            } else if (attributeName.equals("expandedHeight")) {
                expandedHeight = ParserUtils.parseInt(attributeValue);
            } else if (attributeName.equals("apiFramework")) {
                apiFramework = attributeValue;
            } else if (attributeName.equals("adSlotID")) {
                adSlotID = attributeValue;
            }

        }

        // Continue to parse until we reach close Companion
        while (!ParserUtils.closingTagReached(aParser, "Companion")) {
            aParser.nextTag();
            final String name = aParser.getName();

            // Each resource branch overwrites vastResource, so with two resources the last one
            // would be kept, but the count check below rejects that case anyway.
            if (name.equals("StaticResource")) {
                vastResource = VastResourceStaticParser.parse(aParser);
                childTagCount++;
            } else if (name.equals("IFrameResource")) {
                vastResource = VastResourceIFrameParser.parse(aParser);
                childTagCount++;
            } else if (name.equals("HTMLResource")) {
                vastResource = VastResourceHTMLParser.parse(aParser);
                childTagCount++;
            } else if (name.equals("AdParameters")) {
                adParameters = VastAdParametersParser.parse(aParser);
            } else if (name.equals("AltText")) {
                altText = ParserUtils.getTextNode(aParser, "AltText");
            } else if (name.equals("CompanionClickThrough")) {
                uri = ParserUtils.parseUri(aParser, name);
            } else if (name.equals("CompanionClickTracking")) {
                buildVastCompanionClickTracking.add(VastCompanionClickTrackingParser.parse(aParser));
            } else if (name.equals("TrackingEvents")) {
                // A later TrackingEvents element replaces the list from an earlier one.
                aVastTracking = VastTrackingEventsParser.parse(aParser);
            }
        }

        // Throws for zero resources as well as for several: a Companion with only AltText fails
        // here, and so does one with both a StaticResource and an HTMLResource (count 2).
        if (childTagCount != 1) {
            throw new VastException(VastError.COMPANION_MULTIPLE_CHILD_TAGS);
        }

        return new VastCompanion(id, width, height, assetWidth, assetHeight,
                expandedWidth, expandedHeight, apiFramework, adSlotID, vastResource,
                aVastTracking, uri, buildVastCompanionClickTracking.build(), altText, 
                adParameters);
    }
}
