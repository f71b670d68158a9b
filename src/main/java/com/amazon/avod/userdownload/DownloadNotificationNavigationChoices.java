package com.amazon.avod.userdownload;

/**
 * Where tapping a download notification takes the user.
 */
public enum DownloadNotificationNavigationChoices {
    /* The detail page of the title (or of its season) */
    DETAIL,
    /* The downloads page */
    DLP
}
