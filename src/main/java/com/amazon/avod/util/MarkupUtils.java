package com.amazon.avod.util;

import android.text.Html;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns note text containing HTML and ASIN link markup into plain display text.
 */
public class MarkupUtils {

    /*
     * Matches [[ASIN:<ASIN> <LABEL>]].
     */
    private static final Pattern ASIN_LINK_PATTERN = Pattern.compile("\\[\\[ASIN:([^\\s]*)\\s([^\\]]*)\\]\\]");

    /**
     * Formats a note into plain text, replacing ASIN link markup with its quoted label
     * @param notes Html dirty text
     * @return formatted text
     */
    public static String format(final String notes) {
        // HTML is decoded first, so entities and tags are resolved before ASIN links are matched.
        final String html = formatHtml(notes);
        return formatWikiLinks(html);
    }

    private static String formatHtml(final String notes) {
        final Spanned htmlText = Html.fromHtml(notes);
        return htmlText.toString();
    }

    private static String formatWikiLinks(final String notes) {
        final Matcher m = ASIN_LINK_PATTERN.matcher(notes);
        final StringBuffer sb = new StringBuffer();
        while (m.find()) {
            final String label = m.group(2);
            // quoteReplacement keeps a "$" or "\" in the label literal. Example: "[[ASIN:B0X Some
            // Title]]" becomes "\"Some Title\"".
            m.appendReplacement(sb, Matcher.quoteReplacement("\"" + label + "\""));
        }
        m.appendTail(sb);
        return sb.toString();
    }

}
