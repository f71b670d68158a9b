package com.amazon.avod.userdownload.reporting;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/* Enumeration of reasons that we would invoke an operation on a UserDownload to make the
 * asset "active".
 */
public enum MakeActiveCause implements Cause {
   /* A user has selected the download options link on the episode/season detail page. */
    EPISODE_DOWNLOAD_OPTIONS_LINK_MAKE_ACTIVE("User:EpisodeDownloadOptionsLink:MakeActive", "UserMoveToFront"),
    /**
     * This shares the "UserMoveToFront" subtype with the make-active entry above, so only the
     * cause message tells a resume from a make-active.
     */
    EPISODE_DOWNLOAD_OPTIONS_LINK_RESUME("User:EpisodeDownloadOptionsLink:Resume", "UserMoveToFront"),
    /* A user has selected the download button on the episode/season detail page. */
    EPISODE_DETAIL_PAGE_MAKE_ACTIVE("User:EpisodeDetailPage", "UserMoveToFront"),
    /* A user has selected the download button on the download landing page. */
    DOWNLOAD_LANDING_PAGE_MAKE_ACTIVE("User:DownloadLandingPage", "UserMoveToFront"),
    /* A user has selected the download button on the downloads base page. */
    DOWNLOADS_BASE_MAKE_ACTIVE("User:DownloadsBase", "UserMoveToFront"),
    /* A user has selected to download a movie on the movie detail page. */
    DETAIL_PAGE_MOVIE_MAKE_ACTIVE("User:MovieDetailPage", "UserMoveToFront"),
    /* A user has selected the download action from the Download Progress notification. */
    DOWNLOAD_NOTIFICATION_MAKE_ACTIVE("User:DownloadNotification", "UserMoveToFront"),
    /* A user has moved a download to the front of the queue through a long press. */
    LONG_PRESS_MAKE_ACTIVE("User:LongPress:MakeActive", "UserMoveToFront"),
    /**
     * This pairs with LONG_PRESS_MAKE_ACTIVE in the same way as the download options link entries
     * pair up.
     */
    LONG_PRESS_RESUME("User:LongPress:Resume", "UserMoveToFront"),
    /* Used to track downloads that were started during a progressive playback attempt */
    PROGRESSIVE_PLAYBACK("User:ProgressivePlayback", "UserMoveToFront"),
    /* Used to signify that we turned an asset to "active" in order to test the experience. */
    QA_MAKE_ACTIVE("Other:QA", "QAMoveToFront");

    /**
     * This gives messages like "DownloadMakeActive:User:LongPress:Resume". The "Other:QA" text
     * also appears in other cause enums, and only this prefix tells those apart.
     */
    private static final String OPERATION_NAME = "DownloadMakeActive";
    private final String mCauseMessage;
    private final String mEventSubType;
    
    /**
     * The null checks run during enum class initialization, so a null here stops the type from
     * loading at all.
     */
    private MakeActiveCause(@Nonnull final String causeMessage, @Nonnull final String downloadSubtype) {
        Preconditions.checkNotNull(causeMessage, "causeMessage");
        mCauseMessage = String.format("%s:%s", MakeActiveCause.OPERATION_NAME, causeMessage);
        mEventSubType = Preconditions.checkNotNull(downloadSubtype, "downloadSubtype");
    }

    @Override
    public String getCauseMessage() {
        return mCauseMessage;
    }
    
    @Override
    public String getEventSubType() {
        return mEventSubType;
    }
    
    @Nonnull
    @Override
    public String toReportableString() {
        return getCauseMessage();
    }
}
