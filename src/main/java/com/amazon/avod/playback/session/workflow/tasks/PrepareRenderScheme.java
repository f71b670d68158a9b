package com.amazon.avod.playback.session.workflow.tasks;

import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.playback.session.PlaybackSessionContext;
import com.amazon.avod.playback.session.PlaybackSessionResources;
import com.amazon.avod.userdownload.UserDownload;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.EventBus;

import javax.annotation.Nonnull;

/**
 * A task which selects a renderer scheme and populates the {@link PlaybackSessionContext} with it.
 */
public class PrepareRenderScheme extends SimpleTask {
    private final PlaybackSessionResources mPlaybackSessionResources;
    private final PlaybackSessionContext mPlaybackSessionContext;

    /**
     * @param eventBus - event bus for internal state change notifications.
     * @param exceptionCallback - adapter for reporting errors.
     * @param playbackSessionResources - resources for playback.
     * @param playbackSessionContext - data for playback.
     */
    public PrepareRenderScheme(@Nonnull final EventBus eventBus,
                               @Nonnull final ExceptionCallback exceptionCallback,
                               @Nonnull final PlaybackSessionResources playbackSessionResources,
                               @Nonnull final PlaybackSessionContext playbackSessionContext) {
        super(eventBus, exceptionCallback);
        this.mPlaybackSessionResources = Preconditions.checkNotNull(playbackSessionResources, "playbackSessionResources");
        this.mPlaybackSessionContext = Preconditions.checkNotNull(playbackSessionContext, "playbackSessionContext");
    }

    @Override
    protected void execute() throws MediaException {
        RendererSchemeType targetRendererSchemeType;

        final UserDownload download = this.mPlaybackSessionContext.getDownload();
        // A renderer scheme recorded on the download takes precedence over the controller's
        // choice.
        if (download != null && download.getRendererSchemeType().isPresent()) {
            targetRendererSchemeType = download.getRendererSchemeType().get();
        } else {
            final VideoSpecification spec = this.mPlaybackSessionContext.getVideoSpec();
            final RendererSchemeType prevRendererSchemeType;
            // A scheme string in the spec is passed on as the previous scheme; it must name a
            // known scheme, as its result is unwrapped directly.
            if (spec.getRendererSchemeTypeString() != null) {
                prevRendererSchemeType = RendererSchemeType.fromSchemeString(spec.getRendererSchemeTypeString()).get();
            } else {
                prevRendererSchemeType = null;
            }
            targetRendererSchemeType = this.mPlaybackSessionResources.getRendererSchemeController().getRendererScheme(prevRendererSchemeType, null).getSchemeType();
        }

        // Force a specific renderer scheme for TNF content when the playback config asks for it
        final AudioVideoUrls audioVideoUrls = this.mPlaybackSessionContext.getAudioVideoUrls();
        // Only the first content URL is checked; the list must be non-empty.
        final boolean qhdContent = audioVideoUrls.getContentUrls().get(0).isTnf();

        // OMXIL wins when both force flags are set; with neither set, the scheme chosen above
        // stays.
        if (qhdContent) {
            if (this.mPlaybackSessionResources.getPlaybackConfig().shouldForceOmxForTnf()) {
                targetRendererSchemeType = RendererSchemeType.OMXIL;
            } else if (this.mPlaybackSessionResources.getPlaybackConfig().shouldForceMediaCodecMediaDrmForTnf()) {
                targetRendererSchemeType = RendererSchemeType.MEDIACODEC_MEDIADRM;
            }
        }

        this.mPlaybackSessionContext.setRendererSchemeType(targetRendererSchemeType);
    }
}
