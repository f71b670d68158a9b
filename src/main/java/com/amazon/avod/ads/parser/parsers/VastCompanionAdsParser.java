/*
 * Collects the Companion children of a CompanionAds element, in document order, into an immutable
 * list and wraps it in a VastCompanionAds. Each Companion start tag is handed to
 * VastCompanionParser, and the loop steps over every other tag one at a time.
 */
package com.amazon.avod.ads.parser.parsers;

import com.amazon.avod.ads.parser.vast.VastCompanion;
import com.amazon.avod.ads.parser.vast.VastCompanionAds;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;

import javax.annotation.Nonnull;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses a CompanionAds element. Cursor will advance till end of CompanionAds.
 */
public class VastCompanionAdsParser {
    @Nonnull
    public static VastCompanionAds parse(@Nonnull final XmlPullParser aParser) throws XmlPullParserException, IOException {
        Preconditions.checkNotNull(aParser, "parser");
        final ImmutableList.Builder<VastCompanion> companions = ImmutableList.builder();
        // Each pass moves one tag until the CompanionAds closing tag. Only a Companion START_TAG
        // is parsed, so Companion end tags and unrelated elements are skipped. With no Companion
        // children, the built list is empty rather than null.
        while (!ParserUtils.closingTagReached(aParser, "CompanionAds")) {
            aParser.nextTag();
            if ("Companion".equals(aParser.getName()) && aParser.getEventType() == XmlPullParser.START_TAG) {
                companions.add(VastCompanionParser.parse(aParser));
            }
        }
        return new VastCompanionAds(companions.build());
    }
}
