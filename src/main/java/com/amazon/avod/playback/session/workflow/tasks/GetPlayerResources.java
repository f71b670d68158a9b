/*
 * Looks up playback resources for the session's title in PlayerResourcesCache, keyed by title id,
 * material type, primary audio track id and playback token. On success it stores a new video spec
 * carrying the main content duration back into the session context. The whole task is skipped when
 * playback config disables the get-resources state for the client id. Each failure path removes
 * the key from the cache and throws ContentException, with the error chosen by toContentError.
 * DataLoadException and IllegalStateException raised in the lookup become SERVICE_ERROR.
 */
package com.amazon.avod.playback.session.workflow.tasks;

import com.amazon.atvplaybackdevice.types.Resource;
import com.amazon.atvplaybackdevice.types.VideoMaterialType;
import com.amazon.atvplaybackresource.PRSException;
import com.amazon.avod.cache.DataLoadException;
import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentException.ContentError;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.support.ConsumptionType;
import com.amazon.avod.media.service.GetPlaybackResourcesServiceClient;
import com.amazon.avod.media.service.cache.PlayerResourcesCache;
import com.amazon.avod.media.service.cache.PlayerResourcesCacheRequest;
import com.amazon.avod.playback.session.PlaybackSessionContext;
import com.amazon.avod.playback.session.PlaybackSessionResources;
import com.amazon.avod.playbackclient.utils.VideoMaterialTypeUtils;
import com.amazon.avod.playbackresource.PlaybackResources;
import com.amazon.avod.playbackresource.PlaybackResourcesWrapper;
import com.amazon.avod.util.DLog;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.EventBus;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Performs a lookup to PRS (Player Resource Service) to retrieve information about an asset
 * needed for playback
 */
public class GetPlayerResources extends SimpleTask {

    private final PlaybackSessionResources mPlaybackSessionResources;
    private final PlaybackSessionContext mPlaybackSessionContext;
    private final PlayerResourcesCache mPlayerResourcesCache;

    public GetPlayerResources(@Nonnull final EventBus eventBus,
                              @Nonnull final ExceptionCallback exceptionCallback,
                              @Nonnull final PlaybackSessionResources playbackSessionResources,
                              @Nonnull final PlaybackSessionContext playbackSessionContext) {
        this(eventBus, exceptionCallback, playbackSessionResources, playbackSessionContext,
                PlayerResourcesCache.getInstance());
    }
    /**
     * Package-private constructor that takes the cache directly. The public one passes
     * PlayerResourcesCache.getInstance().
     */
    GetPlayerResources(@Nonnull final EventBus eventBus,
                              @Nonnull final ExceptionCallback exceptionCallback,
                              @Nonnull final PlaybackSessionResources playbackSessionResources,
                              @Nonnull final PlaybackSessionContext playbackSessionContext,
                              @Nonnull final PlayerResourcesCache playerResourcesCache) {
        super(eventBus, exceptionCallback);
        mPlaybackSessionResources = Preconditions.checkNotNull(playbackSessionResources, "playbackSessionResources");
        mPlaybackSessionContext = Preconditions.checkNotNull(playbackSessionContext, "playbackSessionContext");
        mPlayerResourcesCache = Preconditions.checkNotNull(playerResourcesCache, "playerResourcesCache");
    }

    @Override
    protected void execute() throws MediaException {
        // When disabled, the video spec is left untouched and the task completes without a lookup.
        if (!mPlaybackSessionResources.getPlaybackConfig().getPlaybackGetResourcesStateEnabled(
                mPlaybackSessionContext.getVideoOptions().getClientId())) {
            return;
        }

        // The video spec is not null-checked. A null spec throws NullPointerException here, before
        // the try, so it is not converted into a ContentException.
        final VideoSpecification videoSpec = mPlaybackSessionContext.getVideoSpec();
        final String titleId = videoSpec.getTitleId();
        final ContentType contentType = videoSpec.getContentType();
        final String audioTrackId = videoSpec.getPrimaryAudioTrackId();
        final String vodToken = videoSpec.getPlaybackToken();

        final VideoMaterialType materialType =
                VideoMaterialTypeUtils.fromPlayersContentType(contentType);
        final PlayerResourcesCacheRequest key = new PlayerResourcesCacheRequest(
                titleId, materialType, audioTrackId, vodToken);
        try {
            // Load entry from cache for playbackResources
            final PlaybackResourcesWrapper wrapper = mPlayerResourcesCache.getResponse(key);
            // No resources in the wrapper means an error response. The key is removed first, so a
            // later lookup with the same key does not receive this failed entry. An absent Guava
            // Optional throws IllegalStateException from get(); if error, message or code is
            // absent, the catch below turns the failure into SERVICE_ERROR.
            if (!wrapper.getPlaybackResources().isPresent()) {
                mPlayerResourcesCache.remove(key);
                DLog.errorf("Error getting PlaybackResources for %s message: %s", titleId,
                        wrapper.getError().get().message.get());
                final ContentError contentError = toContentError(
                        wrapper.getError().get().errorCode.get());
                throw new ContentException(contentError);
            } else {
                // Get playbackResources from the wrapper
                final PlaybackResources playbackResources = wrapper.getPlaybackResources().get();
                // If not entitled, throw out
                final Optional<AudioVideoUrls> audioVideoUrls = playbackResources.getAudioVideoUrls();
                // Resources exist but are unusable. An error recorded for PlaybackUrls takes
                // precedence over one for PlaybackSettings. If neither resource has an error,
                // errorCode stays null and maps to SERVICE_ERROR.
                if (!playbackResources.isEntitled() || !audioVideoUrls.isPresent()) {
                    // Failure to get some of the resources from PRS
                    String errorCode = null;
                    final Map<Resource, PRSException> errorsByResource = playbackResources.getErrorsByResource();
                    if(errorsByResource.containsKey(Resource.PlaybackUrls)) {
                        errorCode = errorsByResource.get(Resource.PlaybackUrls).errorCode.get();
                         DLog.errorf("Error getting PlaybackUrls for %s message: %s", titleId,
                                 errorsByResource.get(Resource.PlaybackUrls).message.get());
                    } else if (errorsByResource.containsKey(Resource.PlaybackSettings)) {
                        errorCode = errorsByResource.get(Resource.PlaybackSettings).errorCode.get();
                        DLog.errorf("Error getting PlaybackSettings for %s message: %s", titleId,
                                errorsByResource.get(Resource.PlaybackSettings).message.get());
                    }
                    mPlayerResourcesCache.remove(key);
                    final ContentError contentError = toContentError(errorCode);
                    throw new ContentException(contentError);
                }
                // Set the main content duration in the videoSpec
                final long defaultDurationMillis = audioVideoUrls.get().getContentUrls().get(0).getDurationMillis();
                final TimeSpan mainContentDuration = TimeSpan.fromMilliseconds(defaultDurationMillis);
                DLog.logf("adding main content duration %s from PRS to videoSpec", mainContentDuration);
                // The spec is rebuilt as a copy with the duration set and then replaces the
                // context's spec. Example: 5,400,000 ms becomes a 90-minute TimeSpan on the new
                // spec.
                final VideoSpecification videoSpecWithDuration = VideoSpecification.newBuilder(videoSpec).setDuration(mainContentDuration).build();
                mPlaybackSessionContext.setVideoSpec(videoSpecWithDuration);
            }
        } catch (final DataLoadException | IllegalStateException ex) {
            DLog.exceptionf(ex, String.format("Exception making getPlaybackResources call for %s", titleId));
            // The original exception is only logged; the thrown ContentException carries
            // SERVICE_ERROR and a fixed message.
            throw new ContentException(ContentError.SERVICE_ERROR, "Failed to get player resources");
        }
    }

    /**
     * A null code, or one missing from EXPECTED_CONTENT_ERRORS, gives SERVICE_ERROR. A known code
     * is mapped through its entry's getContentError, always using the Streaming consumption type.
     */
    private ContentError toContentError(final String errorCode) {
        return errorCode != null
                && GetPlaybackResourcesServiceClient.EXPECTED_CONTENT_ERRORS.get(errorCode) != null
                ? GetPlaybackResourcesServiceClient.EXPECTED_CONTENT_ERRORS
                .get(errorCode).getContentError(ConsumptionType.Streaming)
                : ContentError.SERVICE_ERROR;
    }
}
