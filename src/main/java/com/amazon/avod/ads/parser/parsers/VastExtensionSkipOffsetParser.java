package com.amazon.avod.ads.parser.parsers;

import com.amazon.avod.ads.parser.vast.VastExtensionSkipOffset;
import com.amazon.avod.ads.parser.vast.VastTimeSpan;
import com.google.common.base.Preconditions;

import java.io.IOException;

import javax.annotation.Nonnull;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Abstractly parses a Skip Offset Extension.
 */
public class VastExtensionSkipOffsetParser {
    /**
     * Parses the given XML parser beginning at the current node parser is on. Cursor will advance
     * till end of SkipOffset.
     *
     * @param aParser the xml parser parsing the VAST.
     * @return The VastExtensionSkipOffset Object.
     */
    @Nonnull
    public static VastExtensionSkipOffset parse(@Nonnull final XmlPullParser aParser)
        throws XmlPullParserException, IOException {

        Preconditions.checkNotNull(aParser, "parser");

        // Defaults used when showTimer or the text is absent: a zero span with the timer hidden.
        VastTimeSpan extensionSkipOffsetTime = VastTimeSpan.getZeroTimeSpan();
        boolean timerBool = false;

        // Attributes must be read while on the start tag, before getTextNode moves the cursor past
        // the element.
        int attributeCount = aParser.getAttributeCount();
        for (int i = 0; i < attributeCount; i++) {
            final String attributeName = aParser.getAttributeName(i);
            final String attributeValue = aParser.getAttributeValue(i);

            if (attributeName.equals("showTimer")) {
                timerBool = ParserUtils.parseBoolean(attributeValue);
            }
        }

        // Parse the contents
        final String timeSpan = ParserUtils.getTextNode(aParser, "SkipOffset");
        // A null text keeps the zero default instead of being passed to parseXmlTime.
        if (null != timeSpan) {
            extensionSkipOffsetTime = VastTimeSpan.parseXmlTime(timeSpan);
        }

        return new VastExtensionSkipOffset(extensionSkipOffsetTime, timerBool);

    }
}
