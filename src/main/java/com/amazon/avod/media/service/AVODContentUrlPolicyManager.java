/*
 * Wraps another ContentUrlFetcher and also acts as a playback rights validator, coordinating
 * through two atomic flags: one records that playback has launched, the other that a STREAMING
 * fetch has succeeded. notifyPlaybackLaunched must be called before validate, which enforces this
 * with checkState. Every policy-driven fetch goes through makeServiceCall, and the first STREAMING
 * success there posts the rights-validated event. validate fetches only if nothing has been
 * validated yet. When the fetched encode id differs from the session's own, it evicts the cached
 * content and posts a retriable error instead of throwing.
 */
package com.amazon.avod.media.service;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.content.urlvending.ContentUrlFetcher;
import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.contentcache.VideoCacheManager;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.event.PlaybackRightsValidatedEvent;
import com.amazon.avod.playback.event.playback.RetriablePlaybackErrorEvent;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.playback.rights.PlaybackRightsValidator;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Manages the AVOD content URL policy, specifically:
 *
 * <ul>
 * <li>Non-trailer STREAMING requests get STREAMING session URLs once playback has launched or for
 * live streams, otherwise CONTENT_CACHE session URLs.</li>
 * <li>If such a service call is load-shed after playback has launched, the request is retried
 * with a STREAMING URL session.</li>
 * <li>The first STREAMING session retrieved posts a {@link PlaybackRightsValidatedEvent}.</li>
 * <li>All other requests are passed straight to the wrapped fetcher.</li>
 * </ul>
 */
public class AVODContentUrlPolicyManager implements ContentUrlFetcher, PlaybackRightsValidator {

    /**
     * Whether playback has yet been launched during this playback session. Used to determine
     * whether retry on exception is warranted.
     */
    private final AtomicBoolean mPlaybackLaunched = new AtomicBoolean(false);

    /**
     * Whether we have successfully retrieved content URL STREAMING sessions or validated
     * an already-retrieved STREAMING session.
     */
    private final AtomicBoolean mHaveValidated = new AtomicBoolean(false);

    /**
     * The wrapped fetcher performs every actual URL retrieval; this class only chooses the session
     * type, retries and posts events.
     */
    private final ContentUrlFetcher mUrlFetcher;
    /**
     * Receives the one-time rights-validated event and the republication retry error.
     */
    private final PlaybackEventTransport mEventBus;
    private final VideoCacheManager mCacheManager;

    /**
     * @param urlFetcher {@link ContentUrlFetcher} used to fetch the AudioVideoUrls.
     * @param cacheManager the VideoCacheManager used.
     */
    public AVODContentUrlPolicyManager(
            final ContentUrlFetcher urlFetcher,
            final PlaybackEventTransport eventBus,
            final VideoCacheManager cacheManager) {
        // All three collaborators are required, so a null fails at construction rather than on
        // first use.
        mUrlFetcher = Preconditions.checkNotNull(urlFetcher, "urlFetcher");
        mEventBus = Preconditions.checkNotNull(eventBus, "eventBus");
        mCacheManager = Preconditions.checkNotNull(cacheManager, "cacheManager");
    }

    /**
     * Marks playback as launched; afterwards non-trailer STREAMING requests passed to
     * {@link #getAudioVideoUrls(VideoSpecification, ContentSessionType,
     * String, PlaybackEventReporter, RendererSchemeType)} always retrieve a STREAMING session.
     */
    public void notifyPlaybackLaunched() {
        mPlaybackLaunched.set(true);
    }

    @Override
    @Nonnull
    public AudioVideoUrls getAudioVideoUrls(@Nonnull final VideoSpecification videoSpec,
                                            @Nonnull final ContentSessionType contentSessionType,
                                            @Nullable final String profile,
                                            @Nullable final PlaybackEventReporter reporter,
                                            @Nullable final RendererSchemeType rendererSchemeType)
            throws ContentException {
        // Non-streaming requests and trailers bypass the policy entirely: they get no session-type
        // change, no retry and no rights-validated event.
        if (contentSessionType != ContentSessionType.STREAMING
                || videoSpec.isTrailer()) {
            return mUrlFetcher.getAudioVideoUrls(videoSpec, contentSessionType, profile,
                    reporter, rendererSchemeType);
        }

        return getWithProperSessionType(videoSpec, profile, reporter, rendererSchemeType);
    }

    private AudioVideoUrls getWithProperSessionType(final VideoSpecification videoSpec,
            final String profile,
            final PlaybackEventReporter reporter,
            final RendererSchemeType rendererSchemeType) throws ContentException {
        // Example: before launch, an on-demand title is fetched as CONTENT_CACHE and a live stream
        // as STREAMING; after launch, both are fetched as STREAMING.
        final ContentSessionType contentSessionType = mPlaybackLaunched.get()
                ? ContentSessionType.STREAMING
                : (videoSpec.isLiveStream()
                    ? ContentSessionType.STREAMING
                    : ContentSessionType.CONTENT_CACHE);

        try {
            return makeServiceCall(videoSpec, contentSessionType, profile,
                    reporter, rendererSchemeType);

        } catch (final ContentException e) {
            // A retry happens only for the load-shed error code and only after launch; otherwise
            // the original exception propagates unchanged. The flag is read again here, so a
            // launch that happened during the first call also allows the retry.
            if (!isLoadShedFailure(e) || !mPlaybackLaunched.get()) {
                throw e;
            }

            DLog.warnf("Detected service call load-shed error after playback launched; retrying: %s", e);
            // The retry is a single STREAMING attempt; if it also throws, that exception
            // propagates to the caller.
            return makeServiceCall(videoSpec, ContentSessionType.STREAMING, profile,
                    reporter, rendererSchemeType);
        }
    }

    private boolean isLoadShedFailure(@Nonnull final ContentException e)  {
        return e.getErrorCode() == ContentException.ContentError.SERVICE_CALL_LOAD_SHED;
    }

    private AudioVideoUrls makeServiceCall(@Nonnull final VideoSpecification videoSpec,
            @Nonnull  final ContentSessionType contentSessionType,
            @Nonnull final String profile,
            @Nonnull final PlaybackEventReporter reporter,
            @Nullable final RendererSchemeType rendererSchemeType)
            throws ContentException {
        final AudioVideoUrls audioVideoUrls = mUrlFetcher.getAudioVideoUrls(videoSpec,
                contentSessionType, profile, reporter, rendererSchemeType);

        // getAndSet makes the event fire at most once per instance, even with concurrent callers.
        // Only STREAMING fetches set the flag, so pre-launch CONTENT_CACHE fetches never do. The
        // event uses the session id of the first content URL, so it relies on at least one URL
        // being present.
        if (contentSessionType == ContentSessionType.STREAMING
                && !mHaveValidated.getAndSet(true)) {
            mEventBus.postEvent(new PlaybackRightsValidatedEvent(
                    audioVideoUrls.getContentUrls().get(0).getSessionId()));
        }
        return audioVideoUrls;
    }


    @Override
    public void validate(final ContentSession contentSession,
                         final String previousEventId,
                         final PlaybackEventReporter reporter,
                         @Nullable final RendererSchemeType rendererSchemeType) throws MediaException {
        // Calling validate before notifyPlaybackLaunched throws IllegalStateException.
        Preconditions.checkState(mPlaybackLaunched.get(), "validate should not be called before notifyPlaybackLaunched.");

        // Once a STREAMING fetch has set the flag, from either path, validate returns without
        // making a service call.
        if (mHaveValidated.get()) {
            return;
        }
        final ContentSessionContext context = contentSession.getContext();
        final ContentSessionType sessionType = context.getSessionType();
        final VideoSpecification videoSpec = context.getSpecification();

        final boolean isStreamingSession = ContentSessionType.isStreamingSession(sessionType);
        final boolean isNotTrailer = !videoSpec.isTrailer();

        // live streams are only validated on LIVE_CACHE sessions
        final boolean isNotLiveUrlSessionForLiveMovie =
                !videoSpec.isLiveStream() || sessionType == ContentSessionType.LIVE_CACHE;

        // For a live title only a LIVE_CACHE session is validated; other live sessions, trailers
        // and non-streaming sessions return without a call and leave the flag unset.
        if (isStreamingSession && isNotTrailer && isNotLiveUrlSessionForLiveMovie) {
            // previousEventId is passed to the fetcher in the profile position, and this call
            // posts the rights-validated event through makeServiceCall.
            final AudioVideoUrls audioVideoUrls = makeServiceCall(videoSpec,
                    ContentSessionType.STREAMING, previousEventId, reporter, rendererSchemeType);
            // Compares the freshly fetched encode id with the one in the URLs the session was
            // created with.
            handleContentRepublication(context, audioVideoUrls.getEncodeId());
        }

    }

    private void handleContentRepublication(final ContentSessionContext context, final String newEncodeId) {
        final VideoSpecification videoSpec = context.getSpecification();
        final String oldEncodeId = context.getAudioVideoUrls().getEncodeId();

        // Eviction requires both ids to be non-null and different; a missing id on either side is
        // treated as no change. Example: old "e1" and new "e2" evicts, while old null and new "e2"
        // does nothing.
        if ((oldEncodeId != null && newEncodeId != null)
                && !newEncodeId.equals(oldEncodeId)) {
            final String desc = String.format(
                    "Triggering eviction of cached content due to encodeId change (old=%s, new=%s)",
                    oldEncodeId, newEncodeId);
            DLog.logf(desc);
            // Cached content for the title is evicted before the error event is posted.
            mCacheManager.evict(videoSpec,
                    "CacheEvictionContentRepublished",
                    desc);

            final ContentException contentException = new ContentException(
                    ContentException.ContentError.SERVICE_ERROR,
                    String.format("Detected different encodeIDs at time of playback, Content has been republished. new encodeId:%s, old encodeId:%s",
                            newEncodeId, oldEncodeId)
            );
            // The republication error is posted as a retriable event with a zero time span rather
            // than thrown, so validate itself returns normally.
            mEventBus.postEvent(new RetriablePlaybackErrorEvent(TimeSpan.ZERO, contentException));
        }
    }
}
