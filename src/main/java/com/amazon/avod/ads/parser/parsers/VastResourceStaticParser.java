/*
 * Builds a STATIC-typed VastResource from a StaticResource element. It pairs the optional
 * creativeType attribute with the element's text, the same steps the IFrame and HTML parsers take
 * with their own type.
 */
package com.amazon.avod.ads.parser.parsers;

import com.amazon.avod.ads.parser.vast.VastResource;
import com.google.common.base.Preconditions;

import java.io.IOException;

import javax.annotation.Nonnull;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses a StaticResource element. Cursor will advance till end of StaticResource.
 */
public class VastResourceStaticParser {
    /**
     * creativeType is read on the start tag, before getTextNode advances past it. An absent
     * attribute gives null.
     */
    @Nonnull
    public static VastResource parse(@Nonnull final XmlPullParser aParser) throws XmlPullParserException, IOException {
        Preconditions.checkNotNull(aParser, "parser");
        final String creativeType = aParser.getAttributeValue(null, "creativeType");
        return new VastResource(VastResource.Type.STATIC, creativeType, ParserUtils.getTextNode(aParser, "StaticResource"));
    }
}
