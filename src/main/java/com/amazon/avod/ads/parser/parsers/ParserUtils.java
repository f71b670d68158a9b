package com.amazon.avod.ads.parser.parsers;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Helpers shared by the VAST/VMAP element parsers. Every parser starts on the start tag of its element and
 * leaves the cursor on the matching end tag.
 */
public final class ParserUtils {
    private ParserUtils() {
    }

    /**
     * Loop condition of the element parsers: true once the cursor is on the end tag of {@code tagName}.
     * A child start tag that the loop body did not consume is skipped here as a whole, so unknown
     * children (with text or children of their own) are stepped over.
     */
    public static boolean closingTagReached(@Nonnull final XmlPullParser parser, @Nonnull final String tagName)
            throws XmlPullParserException, IOException {
        final int eventType = parser.getEventType();
        if (eventType == XmlPullParser.END_TAG && tagName.equals(parser.getName())) {
            return true;
        }
        if (eventType == XmlPullParser.END_DOCUMENT) {
            throw new XmlPullParserException("Document ended inside " + tagName, parser, null);
        }
        if (eventType == XmlPullParser.START_TAG && !tagName.equals(parser.getName())) {
            skipElement(parser);
        }
        return false;
    }

    /**
     * Moves the cursor from a start tag to its matching end tag.
     */
    public static void skipElement(@Nonnull final XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, null);
        int depth = 1;
        while (depth > 0) {
            final int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                depth++;
            } else if (eventType == XmlPullParser.END_TAG) {
                depth--;
            } else if (eventType == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("Document ended inside an element", parser, null);
            }
        }
    }

    /**
     * Reads the text of the element {@code tagName} the cursor is on (CDATA included, text of nested
     * elements too), trimmed. The cursor ends on the element's end tag.
     *
     * @return the text, or null when the element has none.
     */
    @Nullable
    public static String getTextNode(@Nonnull final XmlPullParser parser, @Nonnull final String tagName)
            throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, tagName);
        final StringBuilder text = new StringBuilder();
        int depth = 1;
        while (depth > 0) {
            final int eventType = parser.next();
            if (eventType == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (eventType == XmlPullParser.START_TAG) {
                depth++;
            } else if (eventType == XmlPullParser.END_TAG) {
                depth--;
            } else if (eventType == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("Document ended inside " + tagName, parser, null);
            }
        }
        final String trimmed = text.toString().trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * Reads the text of the element {@code tagName} as a URI.
     *
     * @return the URI, or null when the element has no text.
     */
    @Nullable
    public static URI parseUri(@Nonnull final XmlPullParser parser, @Nonnull final String tagName)
            throws XmlPullParserException, IOException {
        final String text = getTextNode(parser, tagName);
        if (text == null) {
            return null;
        }
        try {
            return new URI(text);
        } catch (final URISyntaxException e) {
            throw new XmlPullParserException("Invalid URI in " + tagName + ": " + text, parser, e);
        }
    }

    public static int parseInt(@Nonnull final String value) {
        return Integer.parseInt(Preconditions.checkNotNull(value, "value").trim());
    }

    /**
     * XML schema booleans: "true" or "1" are true, anything else false.
     */
    public static boolean parseBoolean(@Nullable final String value) {
        return value != null && ("true".equalsIgnoreCase(value.trim()) || "1".equals(value.trim()));
    }

    /**
     * @return the constant named {@code value}, or null when there is none (or the value is null).
     */
    @Nullable
    public static <E extends Enum<E>> E enumValueOf(@Nonnull final Class<E> enumClass, @Nullable final String value) {
        if (value == null) {
            return null;
        }
        try {
            return Enum.valueOf(enumClass, value.trim());
        } catch (final IllegalArgumentException e) {
            return null;
        }
    }
}
