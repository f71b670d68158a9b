package com.amazon.avod.sdk;

/**
 * Indicates the visibility the client wants for the download notifications.
 */
public enum DownloadNotificationVisibility {

    /**
     * The client wishes to see all notifications on this download, namely, progress and terminal states.
     */
    VISIBILITY_VISIBLE("VISIBILITY_VISIBLE", 0),

    /**
     * The client wishes to not see any notification pertaining to this download.
     */
    VISIBILITY_HIDDEN("VISIBILITY_HIDDEN", 2),

    /**
     * The client wishes to see download complete and error notifications. In addition, the user can choose
     * to see or stop seeing download progress notifications.
     */
    VISIBILITY_VISIBLE_NOTIFY_COMPLETED("VISIBILITY_VISIBLE_NOTIFY_COMPLETED", 1),

    /**
     * The client wishes to see only download complete and error notifications and not any kind of
     * intermediate download progress notifications.
     */
    VISIBILITY_VISIBLE_NOTIFY_ONLY_COMPLETION("VISIBILITY_VISIBLE_NOTIFY_ONLY_COMPLETION", 3);

    private final String mVisibility;

    /**
     * The int values do not follow declaration order: HIDDEN is declared second but has 2. So
     * intValue() differs from ordinal() and is the numeric form to use.
     */
    private final int mIntValue;

    private DownloadNotificationVisibility(final String visibility, final int value) {
        mVisibility = visibility;
        mIntValue = value;
    }

    public int intValue() {
        return mIntValue;
    }

    @Override
    public String toString() {
        // Each constant's string equals its own name, so toString() matches name().
        return mVisibility;
    }
}
