/*
 * For offline playback, rewrites the playback context so later tasks read a download instead of a
 * stream; without a download it does nothing. It sets the data source, session type and delivery
 * type, fills in a missing storage path, and rebuilds the video spec from the download's audio,
 * quality and track data. It then chooses the audio/video URLs: the download's own URL when both a
 * URL and a session id are stored, or otherwise fresh URLs from the content URL policy manager.
 * Finally it copies the offline key id when one is present.
 */
package com.amazon.avod.playback.session.workflow.tasks;

import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.urlvending.AudioTrackMetadata;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.PlaybackDataSource;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.session.PlaybackSessionContext;
import com.amazon.avod.playback.session.PlaybackSessionResources;
import com.amazon.avod.qos.SmoothStreamingVideoPresentationEventReporter;
import com.amazon.avod.qos.metadata.DeliveryType;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.util.DLog;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.eventbus.EventBus;

import java.util.Collections;

import javax.annotation.Nonnull;

/**
 * Sets up the {@link PlaybackSessionContext} accordingly if
 * a download is present.
 */
public class PrepareDownloadResources extends SimpleTask {
    private final PlaybackSessionResources mPlaybackSessionResources;
    private final PlaybackSessionContext mPlaybackSessionContext;

    public PrepareDownloadResources(@Nonnull final EventBus eventBus,
                                    @Nonnull final ExceptionCallback exceptionCallback,
                                    @Nonnull final PlaybackSessionResources playbackSessionResources,
                                    @Nonnull final PlaybackSessionContext playbackSessionContext) {
        super(eventBus, exceptionCallback);

        this.mPlaybackSessionResources = Preconditions.checkNotNull(playbackSessionResources, "playbackSessionResources");
        this.mPlaybackSessionContext = Preconditions.checkNotNull(playbackSessionContext, "playbackSessionContext");
    }

    @Override
    protected void execute() throws MediaException {
        final UserDownload download = mPlaybackSessionContext.getDownload();
        if (download == null) {
            return;
        }

        // These values are set first because the fresh URL request below reads the content session
        // type from the context.
        mPlaybackSessionContext.setDataSource(PlaybackDataSource.DOWNLOADED);
        mPlaybackSessionContext.setContentSessionType(ContentSessionType.PROGRESSIVE_PLAYBACK);
        mPlaybackSessionContext.setDeliveryType(DeliveryType.DOWNLOAD);
        // The title's files are read from the download's folder unless the caller gave one.
        if (mPlaybackSessionContext.getStoragePath() == null) {
            mPlaybackSessionContext.setStoragePath(download.getStoragePath());
        }

        // Throws NullPointerException when no video spec has been set yet.
        final VideoSpecification contextVideoSpec = Preconditions.checkNotNull(mPlaybackSessionContext.getVideoSpec(), "contextVideoSpec");
        // Copies the existing spec, overriding only audio format, quality, MIME type and audio
        // track ids; all other fields are kept.
        final VideoSpecification videoSpec =
                VideoSpecification.newBuilder(contextVideoSpec)
                        .setAudioFormat(download.getAudioFormat())
                        .setMediaQuality(download.getDownloadQuality())
                        .setMimeType("video/aiv-asin")
                        .setAudioTrackIds(download.getAudioTrackIds())
                        .build();
        mPlaybackSessionContext.setVideoSpec(videoSpec);

        AudioVideoUrls audioVideoURLs;
        final Optional<String> downloadUrl = download.getUrl();
        final Optional<String> downloadSessionId = download.getSessionId();
        final ImmutableList<AudioTrackMetadata> audioTrackData = download.getAudioTrackMetadataList();
        // Both values are required. The result has one content URL carrying the session id, the
        // download's audio track metadata, and null or empty values for the remaining arguments.
        if (downloadUrl.isPresent() && downloadSessionId.isPresent()) {
            audioVideoURLs = new AudioVideoUrls(ImmutableList.of(new ContentUrl(downloadUrl.get(), downloadSessionId.get())),
                    audioTrackData,
                    null, Collections.emptyMap(),
                    null ,null);
        } else {
            // The fresh request uses the rewritten spec and PROGRESSIVE_PLAYBACK. The renderer
            // scheme type is null when the download has none.
            DLog.logf("PrepareDownloadResources - requesting fresh audioVideoUrls as they are not currently available.");
            final SmoothStreamingVideoPresentationEventReporter eventReporter = mPlaybackSessionResources.getEventReporter();
            audioVideoURLs = mPlaybackSessionResources.getContentUrlPolicyManager().getAudioVideoUrls(
                    videoSpec,
                    mPlaybackSessionContext.getContentSessionType(),
                    eventReporter.getUserWatchSessionId(),
                    eventReporter.getPlaybackReporter(),
                    download.getRendererSchemeType().orNull());
        }

        mPlaybackSessionContext.setAudioVideoUrls(audioVideoURLs);

        // The reporter's delivery type is set in addition to the context's, so both report
        // DOWNLOAD.
        mPlaybackSessionResources.getEventReporter().setDeliveryType(DeliveryType.DOWNLOAD);

        final Optional<String> offlineKeyId = download.getOfflineKeyId();
        // When the download has no offline key id, the context's existing value is left unchanged.
        if (offlineKeyId.isPresent()) {
            mPlaybackSessionContext.setOfflineKeyId(offlineKeyId.get());
        }
    }
}
