package com.amazon.avod.userdownload;

import com.amazon.avod.util.Preconditions2;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import javax.annotation.Nonnull;

/**
 * {@link UserDownloadState} represents the user intended state of a user download. This does
 * not directly reflect on disk state of the Downloads but instead embodies the state that the
 * Download wants to be in.
 */
public enum UserDownloadState {
    /**
     * fromPersistenceName matches these names ignoring case. Renaming one leaves stored values
     * unmatched, and those then read back as QUEUED.
     */
    QUEUEING("Queueing"),
    QUEUED("Queued"),
    DOWNLOADING("Downloading"),
    DOWNLOADED("Downloaded"),
    ERROR("Error"),
    WAITING("Waiting"),
    PAUSED("Paused"),
    DELETE_REQUESTED("DeleteRequested"),
    DELETING("Deleting"),
    DELETED("Deleted")
    ;

    /**
     * These states represent states that downloads can be in, but not have work being done on
     * them.
     */
    public static final ImmutableSet<UserDownloadState> IDLE_WORK_IN_PROGRESS_STATES = ImmutableSet.of(
            UserDownloadState.PAUSED,
            UserDownloadState.QUEUED,
            UserDownloadState.WAITING
    );

    /**
     * Only UserDownloadStates defined in this set can have actual work done on them.
     */
    public static final ImmutableSet<UserDownloadState> WORK_NEEDED_STATES = ImmutableSet.<UserDownloadState>builder()
            .addAll(UserDownloadState.IDLE_WORK_IN_PROGRESS_STATES)
            .add(UserDownloadState.QUEUEING)
            .add(UserDownloadState.DOWNLOADING)
            .add(UserDownloadState.ERROR)
            .build();

    /**
     * There should not be a download action worked on these states.
     */
    public static final ImmutableSet<UserDownloadState> COMPLETE_STATES = ImmutableSet.<UserDownloadState>builder()
            .add(UserDownloadState.DOWNLOADED)
            .build();

    public static final ImmutableSet<UserDownloadState> DELETION_STATES = ImmutableSet.<UserDownloadState>builder()
            .add(UserDownloadState.DELETE_REQUESTED)
            .add(UserDownloadState.DELETING)
            .add(UserDownloadState.DELETED)
            .build();

    private final String mPersistenceName;

    /**
     * Constructs a new {@link UserDownloadState}.
     *
     * @param persistenceName how this is represented in a persisted form
     */
    UserDownloadState(@Nonnull final String persistenceName) {
        mPersistenceName = Preconditions.checkNotNull(persistenceName, "persistenceName");
    }

    public String getPersistenceName() {
        return mPersistenceName;
    }

    static {
        // Checks the three groups together against every constant, with an empty blacklist, when
        // the class loads, so a new state must join one of the groups.
        Preconditions2.checkFullSetWithBlacklist(UserDownloadState.class, ImmutableSet.<UserDownloadState>builder()
                .addAll(WORK_NEEDED_STATES)
                .addAll(COMPLETE_STATES)
                .addAll(DELETION_STATES)
                .build(), ImmutableSet.<UserDownloadState>of());
    }

    public static UserDownloadState fromPersistenceName(@Nonnull final String persistenceName) {
        Preconditions.checkNotNull(persistenceName, "persistenceName");

        // Case-insensitive lookup. An unmatched name is reported through failWeakly and yields
        // QUEUED rather than throwing.
        for (UserDownloadState downloadState : UserDownloadState.values()) {
            if (downloadState.getPersistenceName().equalsIgnoreCase(persistenceName)) {
                return downloadState;
            }
        }

        Preconditions2.failWeakly("DownloadStatus corresponding to persistenceName %s was not found returning %s", persistenceName, UserDownloadState.QUEUED);
        return UserDownloadState.QUEUED;
    }
}
