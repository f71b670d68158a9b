/*
 * Reads one VAST Extension element into a VastExtension, branching on its type attribute. A
 * skippable extension has its SkipOffset and MinAdLength children parsed, while any other type has
 * its body kept as plain text.
 */
package com.amazon.avod.ads.parser.parsers;

import com.amazon.avod.ads.parser.vast.VastExtension;
import com.amazon.avod.ads.parser.vast.VastExtensionSkipOffset;
import com.amazon.avod.ads.parser.vast.VastExtensionType;
import com.amazon.avod.ads.parser.vast.VastTimeSpan;
import com.google.common.base.Preconditions;

import java.io.IOException;

import javax.annotation.Nonnull;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Abstractly parses a VAST Extension.
 */
public class VastExtensionParser {

    private static final String MINADLENGTH = "MinAdLength";
    private static final String EXTENSION = "Extension";
    private static final String SKIPOFFSET = "SkipOffset";

    /**
     * Parses the given XML parser beginning at the current node parser is on. Cursor will advance
     * till end of Extension.
     *
     * @param parser the xml parser parsing the VAST.
     * @return the VastExtension object.
     */
    @Nonnull
    public static VastExtension parse(@Nonnull final XmlPullParser parser)
        throws XmlPullParserException, IOException {

        Preconditions.checkNotNull(parser, "parser");

        String type = null;
        String title = null;
        
        int attributeCount = parser.getAttributeCount();
        for (int i = 0; i < attributeCount; i++) {
            final String attrName = parser.getAttributeName(i);
            final String attrValue = parser.getAttributeValue(i);

            // These are two independent checks rather than else-if; a repeated attribute leaves
            // its last value.
            if ("type".equals(attrName)) {
                type = attrValue;
            }
            
            if ("title".equals(attrName)) {
                title = attrValue;
            }
        }

        String data = null;
        VastTimeSpan minAdLength = null;
        VastExtensionSkipOffset skipOffset = null;

        // For the skippable type, both values start at a zero span with the timer off, so they
        // keep those defaults when the child tags are absent; data remains null on this path.
        if (VastExtensionType.SKIPPABLE.equals(type)) {
            skipOffset = new VastExtensionSkipOffset(VastTimeSpan.getZeroTimeSpan(), false);
            minAdLength = VastTimeSpan.getZeroTimeSpan();
            
            // Parse the contents
            while (!ParserUtils.closingTagReached(parser, EXTENSION)) {
                parser.nextTag();
                final String name = parser.getName();
                
                if (SKIPOFFSET.equals(name)) {
                    skipOffset = VastExtensionSkipOffsetParser.parse(parser);
                }
                
                if (MINADLENGTH.equals(name)) {
                    final String length = ParserUtils.getTextNode(parser, MINADLENGTH);
                    // When getTextNode returns null, the zero default is kept rather than passing
                    // null to parseXmlTime.
                    if (null != length) {
                        minAdLength = VastTimeSpan.parseXmlTime(length);
                    }
                }
            }
        } else {
            // For any other type, including a missing type attribute, the whole body is read as
            // text, and minAdLength and skipOffset stay null.
            data = ParserUtils.getTextNode(parser, EXTENSION);
        }
        
        return new VastExtension(type, data, minAdLength, skipOffset, title);

    }
}
