/*
 * Chooses the DRM scheme for this playback and stores it in the playback context. The default is
 * the current scheme of the renderer's DRM framework, and an offline download's own scheme
 * replaces it. If the download has no scheme yet, the task returns without setting anything. Two
 * overrides then run in order: the TNF flag can force Widevine, and Widevine without DASH is
 * reverted to PlayReady. Because of that order, a TNF title in a non-DASH session ends up with
 * PlayReady.
 */
package com.amazon.avod.playback.session.workflow.tasks;

import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.session.PlaybackSessionContext;
import com.amazon.avod.playback.session.PlaybackSessionResources;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.util.DLog;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.EventBus;

import javax.annotation.Nonnull;

/**
 * Updates {@link PlaybackSessionContext} with the appropriate DRM scheme for the device / content type.
 */
public class PrepareDRMScheme extends SimpleTask {
    private final PlaybackSessionResources mPlaybackSessionResources;
    private final PlaybackSessionContext mPlaybackSessionContext;

    public PrepareDRMScheme(@Nonnull final EventBus eventBus,
                            @Nonnull final ExceptionCallback exceptionCallback,
                            @Nonnull final PlaybackSessionResources playbackSessionResources,
                            @Nonnull final PlaybackSessionContext playbackSessionContext) {
        super(eventBus, exceptionCallback);

        this.mPlaybackSessionResources = Preconditions.checkNotNull(playbackSessionResources, "playbackSessionResources");
        this.mPlaybackSessionContext = Preconditions.checkNotNull(playbackSessionContext, "playbackSessionContext");
    }

    @Override
    protected void execute() throws MediaException {
        // Default scheme for streaming. The renderer scheme is looked up with a null second
        // argument.
        DrmScheme drmScheme = mPlaybackSessionResources.getRendererSchemeController()
                .getRendererScheme(mPlaybackSessionContext.getRendererSchemeType(), null)
                .getDrmFramework().getCurrentDrmScheme();
        final UserDownload download = mPlaybackSessionContext.getDownload();
        if (download != null) {
            //For offline playback, we need to use the DRM scheme from the UserDownload
            final Optional<DrmScheme> downloadDrmScheme = download.getDrmScheme();
            // Returns without calling setDrmScheme, leaving whatever scheme the context already
            // holds.
            if (!downloadDrmScheme.isPresent()) {
                //The download has no DRM scheme yet
                return;
            }
            drmScheme = downloadDrmScheme.get();
        }

        final AudioVideoUrls contentAudioVideoUrls = mPlaybackSessionContext.getAudioVideoUrls();
        /*
         * Check TNF flag to either enable Widevine or MC with MediaDrm on a per title basis.
         */
        if (contentAudioVideoUrls.getContentUrls().get(0).isTnf() &&
                (mPlaybackSessionResources.getPlaybackConfig().shouldUseWidevineForTnf() ||
                        mPlaybackSessionResources.getPlaybackConfig().shouldForceMediaCodecMediaDrmForTnf())) {
            // Only the first content URL's TNF flag is checked, so the URL list must not be empty.
            // Either of the two config flags is enough to force Widevine.
            DLog.warnf("Falling back to use Widevine DrmScheme for TNF!");
            drmScheme = DrmScheme.WIDEVINE;
        }
        /*
         * Force fallback to PR for non-DASH sessions.
         */
        if (drmScheme == DrmScheme.WIDEVINE && !mPlaybackSessionContext.isDashSession()) {
            // Runs after the TNF override, so a Widevine choice from any source falls back to
            // PlayReady unless the session is DASH.
            DLog.warnf("Cannot use Widevine DrmScheme without DASH, reverting to PlayReady!");
            drmScheme = DrmScheme.PLAYREADY;
        }

        mPlaybackSessionContext.setDrmScheme(drmScheme);
    }
}
