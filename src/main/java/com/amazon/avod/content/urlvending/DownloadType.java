package com.amazon.avod.content.urlvending;

import com.amazon.avod.util.DLog;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Describes the download type being made available or requested.
 */
public enum DownloadType {
    /**
     * This means a manifest (DASH only) download type.
     */
    MANIFEST("manifest"),
    /**
     * This means a fragment download type.
     */
    FRAGMENT("fragment"),
    /**
     * This means any of the previous.
     */
    ANY("any");

    /**
     * Text representation of the enum properties.
     */
    @Nonnull private final String mDownload;

    @JsonCreator @Nonnull
    public static DownloadType forValue(@Nullable final String value) {
        // A null value maps to ANY rather than failing deserialization.
        if (value == null) {
            return ANY;
        }

        // Trimmed and compared ignoring case, so " Manifest " gives MANIFEST.
        final String normalizedValue = value.trim();

        // Compares against toString(), which returns the lowercase text value, not the constant
        // name.
        if (normalizedValue.equalsIgnoreCase(MANIFEST.toString())) {
            return MANIFEST;
        } else if (normalizedValue.equalsIgnoreCase(FRAGMENT.toString())) {
            return FRAGMENT;
        } else if (normalizedValue.equalsIgnoreCase(ANY.toString())) {
            return ANY;
        }

        // Unknown values also fall back to ANY, with a warning in the log.
        DLog.warnf("No matching download type found for: %s, returning default!", value);
        return ANY;
    }

    DownloadType(@Nonnull final String download) {
        mDownload = Preconditions.checkNotNull(download, "download");
    }

    @Override
    @Nonnull
    public String toString() {
        return mDownload;
    }
}
