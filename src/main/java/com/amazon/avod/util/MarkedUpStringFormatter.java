package com.amazon.avod.util;

import android.text.Html;

import com.google.common.base.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Turns text marked up with HTML by the service into styled display text.
 */
public class MarkedUpStringFormatter {
    /**
     * @return the styled text, or absent for no text.
     */
    @Nonnull
    public Optional<CharSequence> formatMarkedUpString(@Nullable final String markedUpString) {
        if (markedUpString == null) {
            return Optional.absent();
        }
        return Optional.<CharSequence>of(Html.fromHtml(markedUpString, Html.FROM_HTML_MODE_LEGACY));
    }
}
