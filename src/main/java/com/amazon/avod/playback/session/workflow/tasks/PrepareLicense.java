/*
 * Runs the DRM licensing step of a playback session. It reads the content session, account id, DRM
 * scheme, renderer scheme and any known offline key id from the shared PlaybackSessionContext,
 * passes them to the license acquirer, and writes the returned offline key id back into the
 * context. If licensing fails with a DrmLicensingException while a download is being played, the
 * download manager is told about the failure, and the original exception is then rethrown. The
 * content session must already be set in the context before execute runs.
 */
package com.amazon.avod.playback.session.workflow.tasks;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.media.drm.DrmLicenseAcquirer;
import com.amazon.avod.media.framework.error.DrmLicensingException;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.playback.session.PlaybackSessionContext;
import com.amazon.avod.playback.session.PlaybackSessionResources;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadManager;
import com.amazon.avod.userdownload.reporting.LicenseOperationCause;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.EventBus;

import javax.annotation.Nonnull;

/**
 * A task which acquires playback licenses and populates the {@link PlaybackSessionContext}
 * with offline keys if the acquisition was successful.
 */
public class PrepareLicense extends SimpleTask {
    private final PlaybackSessionResources mPlaybackSessionResources;
    private final PlaybackSessionContext mPlaybackSessionContext;

    /**
     * @param eventBus - event bus for internal state change notifications.
     * @param exceptionCallback - adapter for reporting errors.
     * @param playbackSessionResources - resources for playback.
     * @param playbackSessionContext - data for playback.
     */
    public PrepareLicense(@Nonnull final EventBus eventBus,
                          @Nonnull final ExceptionCallback exceptionCallback,
                          @Nonnull final PlaybackSessionResources playbackSessionResources,
                          @Nonnull final PlaybackSessionContext playbackSessionContext) {
        super(eventBus, exceptionCallback);
        // A null argument fails here with a NullPointerException naming it, rather than later
        // during execute.
        this.mPlaybackSessionResources = Preconditions.checkNotNull(playbackSessionResources, "playbackSessionResources");
        this.mPlaybackSessionContext = Preconditions.checkNotNull(playbackSessionContext, "playbackSessionContext");
    }

    @Override
    protected void execute() throws MediaException {
        final DrmLicenseAcquirer licenseAcquirer = this.mPlaybackSessionResources.getLicenseAcquirer();
        // A missing content session fails fast with a NullPointerException named contentSession,
        // before any licensing call is made.
        final ContentSession contentSession = Preconditions.checkNotNull(this.mPlaybackSessionContext.getContentSession(), "contentSession");
        try {
            // The offline key id already in the context goes in, and the returned id replaces it,
            // so later readers of the context see the key produced here.
            final String offlineKeyId = licenseAcquirer.doLicensing(contentSession,
                    this.mPlaybackSessionContext.getAccountId(),
                    this.mPlaybackSessionContext.getDrmScheme(),
                    this.mPlaybackSessionContext.getRendererSchemeType(),
                    this.mPlaybackSessionContext.getOfflineKeyId());
            this.mPlaybackSessionContext.setOfflineKeyId(offlineKeyId);
        } catch (final MediaException e) {
            final UserDownload download = this.mPlaybackSessionContext.getDownload();
            // Only licensing-specific failures during download playback are reported; streaming
            // sessions (null download) and other MediaExceptions skip the report.
            if (download != null && e instanceof DrmLicensingException) {
                final UserDownloadManager downloadManager = this.mPlaybackSessionResources.getDownloadManager();
                // The licensing error is converted to the query-exception form the download
                // manager takes, and is tagged as a player license error.
                downloadManager.onPlaybackLicenseError(download,
                        ((DrmLicensingException) e).toLicenseQueryException(null),
                        LicenseOperationCause.PLAYER_LICENSE_ERROR);
            }
            // The exception is rethrown on every failure path, reported or not, so the task still
            // fails with the original error.
            throw e;
        }
    }
}
