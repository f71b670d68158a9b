package com.amazon.avod.clickstream.ref;

import com.amazon.avod.clickstream.RefMarkerFormatter;

/**
 * Fills in a specified token with a formatted string value.
 *
 * @see {@link String#format(String, Object...)}
 */
public class RefMarkerStringFormatter implements RefMarkerFormatter {
    private final String mFormat;

    /**
     * Creates a ref marker fill in that will use the supplied String.format pattern.
     */
    public RefMarkerStringFormatter(final String format) {
        // Fails at construction rather than on the first apply call.
        if (format == null) {
            throw new NullPointerException("Expected a valid format");
        }

        mFormat = format;
    }

    @Override
    public String apply(final String input) {
        // The input is the only argument, so the format may use at most one specifier. For
        // example, "%s_1" with "abc" gives "abc_1".
        return String.format(mFormat, input);
    }
}
