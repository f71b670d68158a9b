package com.amazon.avod.userdownload;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

/**
 * Singleton that maintains the list of downloads that errored in the current session.
 */
public class ErroredNotificationSessionManager {
    private List<UserDownload> mErroredInSession;

    private ErroredNotificationSessionManager() {
        this(new ArrayList<UserDownload>());
    }

    /**
     * The given list is stored as is, so changes made through the caller's reference show up in
     * this manager.
     */
    ErroredNotificationSessionManager(@Nonnull List<UserDownload> erroredInSession) {
        mErroredInSession = Preconditions.checkNotNull(erroredInSession, "erroredInSession");
    }

    @Nonnull
    public static ErroredNotificationSessionManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Return the number of downloads that errored this session.
     */
    @Nonnegative
    public int getNumDownloadsInSession() {
        return mErroredInSession.size();
    }

    /**
     * Gets a list of the downloads that errored this session.
     */
    @Nonnull
    public ImmutableList<UserDownload> getDownloadsInSession() {
        // Returns a snapshot, so later adds or clears do not affect it.
        return ImmutableList.copyOf(mErroredInSession);
    }

    /**
     * Clears the current download session.
     */
    public void clearSession() {
        mErroredInSession.clear();
    }

    /**
     * Adds the provided title to the list of downloads that errored this session.
     * Errored states are the following:<br>
     * {@link UserDownloadState#ERROR}.
     *
     * @param download The UserDownload model object provided to the manager.
     */
    public synchronized void addToErroredSession(@Nonnull final UserDownload download) {
        Preconditions.checkNotNull(download);
        // Only downloads currently in the ERROR state are accepted. Anything else throws
        // IllegalStateException.
        Preconditions.checkState(download.getState().equals(UserDownloadState.ERROR));

        // Duplicates, by equals, are skipped, so the count is the number of distinct downloads.
        if (!mErroredInSession.contains(download)) {
            mErroredInSession.add(download);
        }
    }

    /**
     * Checks the error download list, compares season,and determines navigation choice behavior.
     */
    @Nonnull
    public DownloadNotificationNavigationChoices getNavigationOption() {
        // With zero or one errored download, navigation is always DETAIL.
        if (mErroredInSession.size() <= 1) {
            return DownloadNotificationNavigationChoices.DETAIL;
        }

        // DETAIL is chosen only if every errored download has season metadata and all share one
        // season ASIN. One download without a season, or a second season, gives DLP.
        String seasonAsin = null;
        for (final UserDownload download : mErroredInSession) {
            final Optional<UserDownloadMetadata.SeasonMetadata> seasonMetadata = download.getTitleMetadata().getSeasonMetadata();
            if (!seasonMetadata.isPresent()) {
                return DownloadNotificationNavigationChoices.DLP;
            }

            /* Had a season asin previously and we differ*/
            if ((seasonAsin != null) && !seasonMetadata.get().getSeasonAsin().equals(seasonAsin)) {
                return DownloadNotificationNavigationChoices.DLP;
            }

            seasonAsin = seasonMetadata.get().getSeasonAsin();
        }

        return DownloadNotificationNavigationChoices.DETAIL;
    }

    /**
     * The holder class creates the instance on the first getInstance call, made lazy and
     * thread-safe by class initialization.
     */
    private static class SingletonHolder {
        private static final ErroredNotificationSessionManager INSTANCE = new ErroredNotificationSessionManager();
    }
}
