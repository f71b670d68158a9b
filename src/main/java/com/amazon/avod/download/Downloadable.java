package com.amazon.avod.download;

import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.DownloadStoreType;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.identity.User;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.renderer.RendererSchemeType;

import java.io.File;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A queued work item. DownloadTask reads all of its inputs through this interface.
 */
public interface Downloadable {
    /**
     * DownloadTask produces COMPLETED, ERRORED, NOT_DOWNLOADABLE (load shed) and QUEUED (on
     * cancel).
     */
    enum DownloadableState {
        /**
         * Not eligible for download.
         */
        NOT_DOWNLOADABLE,
        /**
         * Scheduled to be downloaded.
         */
        QUEUED,
        /**
         * Download (and/or deletion) has failed.
         */
        ERRORED,
        /**
         * Download has completed.
         */
        COMPLETED,
        /**
         * Scheduled for deletion at the earliest convenience.
         */
        TOMBSTONED,
        /**
         * Immediately send a delete event.
         */
        DELETE_IMMEDIATELY,
        /**
         * Content has been deleted.
         */
        DELETED,
    }

    @Nonnull
    DownloadableState getDownloadableState();

    @Nonnull
    ContentSessionType getSessionType();

    /**
     * DownloadTask probes the parent of this path for writability and creates the path itself when
     * it is missing.
     */
    @Nonnull
    File getStoragePath();

    @Nonnull
    VideoSpecification getSpecification();

    @Nonnull
    User getUser();

    /**
     * SINGLE_FILE takes effect only when the first content URL is DASH.
     */
    @Nonnull
    DownloadStoreType getDownloadStoreType();

    /** If not null, tells the downloader to use these for downloading. */
    @Nullable AudioVideoUrls getAudioVideoUrls();

    /**
     * Passed unchanged as the offline key for license acquisition; null is passed through as is.
     */
    @Nullable String getOfflineKeyId();

    /** If not null, tells the downloader to use this drmScheme for downloading. */
    @Nullable DrmScheme getDrmScheme();

    /** If not null, tells the downloader to use this rendererSchemeType for downloading. */
    @Nullable RendererSchemeType getRendererSchemeType();

    @Nullable String getQosNote();

    boolean isEquivalent(Downloadable other);

    /**
     * When false, DownloadTask acquires no license.
     */
    boolean isLicensable();
}
