package com.amazon.avod.userdownload;

import com.amazon.avod.util.DLog;
import com.amazon.avod.util.Throwables2;

/**
 * Enum for download visibility (visitilbity field in download).
 */
public enum DownloadVisibility
{
    /**
     * The int values are stored and do not follow declaration order: NEVER is 2 and ALWAYS is 1.
     * Never use ordinal() in their place.
     */
    DOWNLOADING("DOWNLOADING", 0),
    NEVER("NEVER", 2),
    ALWAYS("ALWAYS", 1),
    ON_COMPLETION("ON_COMPLETION", 3);

    private final int mIntValue;
    private final String mVisibility;

    DownloadVisibility(final String visibilityStr, final int intValue)
    {
        mVisibility = visibilityStr;
        mIntValue = intValue;
    }

    /**
     * @return The visibility in int.
     */
    public int intValue()
    {
        return mIntValue;
    }

    /**
     * @return The visibility in String.
     */
    @Override
    public String toString()
    {
        return mVisibility;
    }

    /**
     * Returns the DownloadVisibility enum from a visibility int.
     * @param visibility Visibility int.
     * @return DownloadVisibility enum.
     */
    public static DownloadVisibility fromVisibilityInt(final int visibility) {
        // An unmapped int such as 7 falls back to ALWAYS if the weak-mode check lets execution
        // continue.
        for (final DownloadVisibility visibilityEnum : DownloadVisibility.values()) {
            if (visibility == visibilityEnum.intValue()) {
                return visibilityEnum;
            }
        }

        Throwables2.propagateIfWeakMode("Download",
                "visibility isn't found for %s",
                visibility);

        // Return DownloadVisibility Always as it seems to be the default.
        DLog.warnf("DWNLD No visibility is found for %s. Using VISIBILITY_ALWAYS as default.", visibility);
        return DownloadVisibility.ALWAYS;
    }

    /**
     * Returns the DownloadVisibility enum from a string.
     * @param visibilityStr String version of visibility.
     * @return DownloadVisibility enum.
     */
    public static DownloadVisibility fromVisibilityString(final String visibilityStr) {
        // valueOf matches the constant name exactly and is case-sensitive, so "always" does not
        // match. A null string raises NullPointerException, which is not caught here.
        try {
            return DownloadVisibility.valueOf(visibilityStr);
        } catch (final IllegalArgumentException e) {
            Throwables2.propagateIfWeakMode("Download", e);
            // Return DownloadVisibility Always as it seems to be the default.
            DLog.warnf("DWNLD No visibility is found for %s. Using VISIBILITY_ALWAYS as default.", visibilityStr);
            return DownloadVisibility.ALWAYS;
        }
    }
}
