/*
 * Reads one VAST Creative element into a VastInlineCreative. It takes AdID, id and sequence from
 * the attributes, then requires exactly one Linear, NonLinearAds or CompanionAds child, which is
 * handed to the matching parser.
 */
package com.amazon.avod.ads.parser.parsers;

import com.amazon.avod.ads.parser.vast.VastException;
import com.amazon.avod.ads.parser.vast.VastInlineCreative;
import com.google.common.base.Preconditions;

import java.io.IOException;

import javax.annotation.Nonnull;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses a VAST Inline Creative.
 */
public class VastInlineCreativeParser {

    /**
     * Parses the given XML parser beginning at the current node parser is on. Cursor will advance
     * till end of Creative.
     *
     * @param aParser the xml parser parsing the VAST.
     * @return the VastInlineCreative object.
     */
    @Nonnull
    public static VastInlineCreative parse(@Nonnull final XmlPullParser aParser)
        throws XmlPullParserException, IOException {
        Preconditions.checkNotNull(aParser, "parser");

        String adId = null;
        String id = null;
        // Stays 0 when the sequence attribute is absent.
        int sequence = 0;
        // Declared as Object because it holds whichever result the linear, non-linear or companion
        // parser returns.
        Object creative = null;
        int childTagCount = 0;

        int attributeCount = aParser.getAttributeCount();
        for (int i = 0; i < attributeCount; i++) {
            final String attributeName = aParser.getAttributeName(i);
            final String attributeValue = aParser.getAttributeValue(i);

            // Attribute names are matched case-sensitively, so AdID must appear with exactly this
            // casing.
            if (attributeName.equals("AdID")) {
                adId = attributeValue;
            } else if (attributeName.equals("id")) {
                id = attributeValue;
            } else if (attributeName.equals("sequence")) {
                sequence = ParserUtils.parseInt(attributeValue);
            }
        }

        // Tags other than the three creative kinds are not counted.
        while (!ParserUtils.closingTagReached(aParser, "Creative")) {
            aParser.nextTag();
            final String currentTag = aParser.getName();
            if (currentTag.equals("Linear")) {
                creative = VastInlineLinearParser.parse(aParser);
                childTagCount++;
            } else if (currentTag.equals("NonLinearAds")) {
                creative = VastInlineNonLinearAdsParser.parse(aParser);
                childTagCount++;
            } else if (currentTag.equals("CompanionAds")) {
                creative = VastCompanionAdsParser.parse(aParser);
                childTagCount++;
            }
        }

        // Throws for no creative child as well as for several; a Creative with both Linear and
        // CompanionAds reaches a count of 2 and fails here.
        if (childTagCount != 1) {
            throw new VastException(VastError.CREATIVE_EXCESS_CHILD_TAGS);
        }
        return new VastInlineCreative(id, sequence, adId, creative);
    }
}
