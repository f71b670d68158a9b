/*
 * Builds the query-string and post-body parameters for a Playback Resources Service request and
 * reports the fixed set of resources to ask for. Three collaborators are registered once through
 * the nested holder's initialize. The public factory and the package constructor read them through
 * getters that block on a latch until that call has happened, so creating an instance before
 * initialize parks the calling thread. The third constructor takes every collaborator directly.
 * Both parameter maps are computed once at construction, and the getters return the same instances
 * afterwards.
 */
package com.amazon.avod.media.service;

import com.amazon.atvplaybackdevice.types.Resource;
import com.amazon.avod.media.ads.AdvertisingIdCollector;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.media.playback.support.ConsumptionType;
import com.amazon.avod.media.playback.support.PlaybackSupportEvaluator;
import com.amazon.avod.media.playback.support.RendererSchemeController;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.playbackresource.PlaybackResourceConfig;
import com.amazon.avod.prs.AdditionalParams;
import com.amazon.avod.prs.DesiredResource;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * This class encapsulates the network request parameters needed to download player resources
 * (playback URLs, subtitle URLs...) from the Playback Resources Service.
 *
 * <p>In order to configure this class, use {@link PlayerResourcesExternalParamHolder#initialize}
 */
public class PlayerResourcesAndParams implements DesiredResource, AdditionalParams {

    /**
     * Fixed list of seven resources requested from PRS. It always holds PlaybackUrls and
     * SubtitleUrls, so both guarded blocks in buildQueryStringParams run on every construction;
     * removing either entry drops the matching query parameters.
     */
    private static final Set<Resource> RESOURCE_SET = ImmutableSet.of(
            Resource.TrickplayUrls,
            Resource.SubtitlePresets,
            Resource.SubtitleUrls,
            Resource.ForcedNarratives,
            Resource.CuepointPlaylist,
            Resource.PlaybackUrls,
            Resource.PlaybackSettings
    );

    private final String mTitleId;
    private final ContentType mContentType;
    private final String mUserWatchSessionId;
    private final String mAudioTrackId;
    private final RendererSchemeType mRendererSchemeType;
    private final RendererSchemeController mRendererSchemeController;
    private final PlaybackSupportEvaluator mPlaybackSupportEvaluator;
    private final AdvertisingIdCollector mAdvertisingIdCollector;
    private final AVODServiceConfig mAVODServiceConfig;
    private final PlaybackResourceConfig mPlaybackResourceConfig;
    /**
     * Both maps are ImmutableMaps built once in the constructor, and each getter hands out the
     * same instance every time.
     */
    private final Map<String, String> mQueryStringMap;
    private final String mPlaybackToken;
    private final String mTerminatorId;
    private final Map<String, String> mPostBodyParamsMap;

    /**
     * Creates an instance using the collaborators registered through
     * {@link PlayerResourcesExternalParamHolder#initialize}; blocks until they have been registered.
     *
     * @see PlayerResourcesExternalParamHolder#initialize(PlaybackSupportEvaluator, AdvertisingIdCollector, RendererSchemeController)
     *
     * @param titleId The Id of the title being requested.  This may be a content Id or a
     * package Id. Must not be null.
     * @param contentType The {@link ContentType} of the content requested. Must not be null.
     * @param userWatchSessionId The User Watch Session ID for the session or null if it will be
     * obtained later.
     * @param audioTrackId The audio track identifier being requested or null for default tracks.
     * @param rendererSchemeType the {@link RendererSchemeType} or null.
     */
    public static PlayerResourcesAndParams newInstance(final @Nonnull String titleId,
                                                       final @Nonnull ContentType contentType,
                                                       final @Nullable String userWatchSessionId,
                                                       final @Nullable String audioTrackId,
                                                       final @Nullable RendererSchemeType rendererSchemeType,
                                                       final @Nullable String playbackToken,
                                                       final @Nullable String terminatorId) {
        return new PlayerResourcesAndParams(titleId, contentType, userWatchSessionId,
                audioTrackId, rendererSchemeType, playbackToken, terminatorId);
    }

    PlayerResourcesAndParams(final @Nonnull String titleId,
                             final @Nonnull ContentType contentType,
                             final @Nullable String userWatchSessionId,
                             final @Nullable String audioTrackId,
                             final @Nullable RendererSchemeType rendererSchemeType,
                             final @Nullable String playbackToken,
                             final @Nullable String terminatorId) {
        // Evaluating the arguments calls the three holder getters in order, each waiting on the
        // same latch. A missing initialize therefore blocks here before titleId or contentType are
        // null-checked. The two config singletons are read through getInstance at the same moment.
        this(titleId,
                contentType,
                userWatchSessionId,
                audioTrackId,
                rendererSchemeType,
                PlayerResourcesExternalParamHolder.getPlaybackSupportEvaluator(),
                PlayerResourcesExternalParamHolder.getAdvertisingIdCollector(),
                PlayerResourcesExternalParamHolder.getRendererSchemeController(),
                AVODServiceConfig.getInstance(),
                PlaybackResourceConfig.getInstance(),
                playbackToken,
                terminatorId);
    }

    /**
     * Takes every collaborator explicitly, so nothing touches the static holder or the config
     * singletons. The seven request values mean the same as in newInstance.
     */
    @VisibleForTesting
    PlayerResourcesAndParams(
            final @Nonnull String titleId,
            final @Nonnull ContentType contentType,
            final @Nullable String userWatchSessionId,
            final @Nullable String audioTrackId,
            final @Nullable RendererSchemeType rendererSchemeType,
            final @Nonnull PlaybackSupportEvaluator playbackSupportEvaluator,
            final @Nonnull AdvertisingIdCollector advertisingIdCollector,
            final @Nonnull RendererSchemeController rendererSchemeController,
            final @Nonnull AVODServiceConfig avodServiceConfig,
            final @Nonnull PlaybackResourceConfig playbackResourceConfig,
            final @Nullable String playbackToken,
            final @Nullable String terminatorId) {
        // Required values throw NullPointerException naming the parameter; the nullable ones are
        // stored as given.
        mTitleId = checkNotNull(titleId, "titleId");
        mContentType = checkNotNull(contentType, "contentType");
        mUserWatchSessionId = userWatchSessionId;
        mAudioTrackId = audioTrackId;
        mRendererSchemeType = rendererSchemeType;
        mRendererSchemeController = checkNotNull(rendererSchemeController, "rendererSchemeController");
        mPlaybackSupportEvaluator = checkNotNull(playbackSupportEvaluator, "playbackSupportEvaluator");
        mAdvertisingIdCollector = checkNotNull(advertisingIdCollector, "advertisingIdCollector");
        mAVODServiceConfig = checkNotNull(avodServiceConfig, "avodServiceConfig");
        mPlaybackResourceConfig = checkNotNull(playbackResourceConfig, "playbackResourceConfig");
        mPlaybackToken = playbackToken;
        mTerminatorId = terminatorId;
        // Must stay after all field assignments. Both builders read the controller, evaluator,
        // collector, config, token and terminator fields, and any field not yet assigned would
        // still be null here.
        mQueryStringMap = buildQueryStringParams();
        mPostBodyParamsMap = buildPostBodyParams();
    }

    @Override
    public boolean hasPostBodyParams() {
        // True when the playback token is non-empty, whatever the terminator id. The post-body map
        // is filled only when both are present, so a token without a terminator gives true here
        // alongside an empty map.
        return !Strings.isNullOrEmpty(mPlaybackToken);
    }

    @Override
    public @Nonnull Map<String, String> getPostBodyParams() {
        return mPostBodyParamsMap;
    }

    @Override
    public @Nonnull Map<String, String> getQueryStringParams() {
        return mQueryStringMap;
    }

    @Override
    public @Nonnull Set<Resource> getDesiredResourcesSet() {
        return RESOURCE_SET;
    }

    /**
     * Produces the query map in order: the playback-URL parameters, then the subtitle format, then
     * the optional HTTPS override pair. ImmutableMap.Builder.build throws IllegalArgumentException
     * on a repeated key, so these literal keys must not also appear in the map returned by
     * PlaybackUrlsInformation.
     */
    private Map<String, String> buildQueryStringParams() {

        final ImmutableMap.Builder<String,String> queryStringMapBuilder = ImmutableMap.builder();

        // The controller turns the requested type, which may be null, into a concrete scheme. Only
        // the resolved scheme's type is passed on, so the query reflects what the controller
        // picked rather than mRendererSchemeType itself.
        final RendererSchemeType rendererSchemeType =
                mRendererSchemeController.getRendererScheme(mRendererSchemeType, null).getSchemeType();

        if (RESOURCE_SET.contains(Resource.PlaybackUrls)) {
            // The request is always described as streaming consumption. The nullable audio track
            // and watch session become Optionals, the third Optional is always absent, and the
            // token and terminator are passed through unchanged.
            final PlaybackUrlsInformation playbackUrlsInformation =
                    new PlaybackUrlsInformation(
                            mTitleId,
                            Optional.fromNullable(mAudioTrackId),
                            ConsumptionType.Streaming,
                            mContentType,
                            Optional.fromNullable(mUserWatchSessionId),
                            Optional.<String>absent(),
                            mAdvertisingIdCollector,
                            null,
                            false,
                            mPlaybackSupportEvaluator,
                            rendererSchemeType,
                            mPlaybackToken,
                            mTerminatorId);

            final Map<String, String> queryStringParams = playbackUrlsInformation.getQueryStringParams();

            queryStringMapBuilder.putAll(queryStringParams);
        }

        if (RESOURCE_SET.contains(Resource.SubtitleUrls)) {
            // Same subtitle format on every request.
            queryStringMapBuilder.put("subtitleFormat", "TTMLv2");

            // When requesting subtitles via HTTPS PRS needs to be told
            if (mPlaybackResourceConfig.isHttpsSubtitleUrlsRequestEnabled()) {
                // Both override keys are added together or not at all. The resource value is the
                // SubtitleUrls value from getValue().
                queryStringMapBuilder.put("deviceProtocolOverride", "Https");
                queryStringMapBuilder.put("deviceProtocolOverrideResource",
                        Resource.SubtitleUrls.getValue());
            }
        }

        return queryStringMapBuilder.build();
    }

    /**
     * Yields a single playbackToken entry only when both the token and the terminator id are
     * non-empty, and an empty map otherwise. For example, token "t" with a null terminator gives
     * an empty map. The terminator id itself is never placed in the body.
     */
    private Map<String, String> buildPostBodyParams() {
        ImmutableMap.Builder<String, String> postBodyParamsMap = ImmutableMap.builder();
        if (hasPlaybackToken() && hasTerminatorId()) {
            String playbackToken = getPlaybackToken();
            postBodyParamsMap.put("playbackToken", playbackToken);
        }
        return postBodyParamsMap.build();
    }

    @Override
    public boolean hasPlaybackToken() {
        return !Strings.isNullOrEmpty(mPlaybackToken);
    }

    @Override
    public String getPlaybackToken() {
        return mPlaybackToken;
    }

    @Override
    public boolean hasTerminatorId() {
        return !Strings.isNullOrEmpty(mTerminatorId);
    }

    @Override
    public String getTerminatorId() {
        return mTerminatorId;
    }

    @Override
    public boolean hasQueryStringParams() {
        // The query map is never empty while RESOURCE_SET contains SubtitleUrls, since
        // subtitleFormat is always added.
        return true;
    }

    /**
     * Process-wide registry for the three collaborators that every non-test instance needs. Its
     * static fields are written only by initialize, and readers wait on a one-shot latch. After
     * the first initialize all later reads return at once; a second initialize replaces the fields
     * while the latch stays at zero.
     */
    public static class PlayerResourcesExternalParamHolder {

        private static AdvertisingIdCollector mAdvertisingIdCollector;
        private static PlaybackSupportEvaluator mPlaybackSupportEvaluator;
        private static RendererSchemeController mRendererSchemeController;
        /**
         * Count of one: the single countDown in initialize opens it permanently, and further
         * countDown calls have no effect.
         */
        private static final CountDownLatch mInitializationLatch = new CountDownLatch(1);

        /**
         * Registers the collaborators used by {@link PlayerResourcesAndParams} and releases any
         * callers waiting for them.
         *
         * @param playbackSupportEvaluator The PlaybackSupportEvaluator to use
         * @param advertisingIdCollector The AdvertisingIdCollector to use
         * @param rendererSchemeController A RendererSchemeController that can convert
         * RendererSchemeType to a RendererScheme
         */
        public static void initialize(@Nonnull final PlaybackSupportEvaluator playbackSupportEvaluator,
                @Nonnull final AdvertisingIdCollector advertisingIdCollector,
                @Nonnull final RendererSchemeController rendererSchemeController) {
            // A null argument throws before the latch is released. Waiting threads stay blocked,
            // and any fields assigned before the failing check keep their new values.
            mPlaybackSupportEvaluator =
                    checkNotNull(playbackSupportEvaluator, "playbackSupportEvaluator");
            mAdvertisingIdCollector = checkNotNull(advertisingIdCollector, "advertisingIdCollector");
            mRendererSchemeController =
                    checkNotNull(rendererSchemeController, "rendererSchemeController");
            // Released only after all three fields are written. CountDownLatch makes writes made
            // before countDown visible to threads returning from await, so waiting readers see all
            // three values.
            mInitializationLatch.countDown();
        }

        private static @Nonnull PlaybackSupportEvaluator getPlaybackSupportEvaluator() {
            waitOnInitialization();
            return mPlaybackSupportEvaluator;
        }

        private static @Nonnull AdvertisingIdCollector getAdvertisingIdCollector() {
            waitOnInitialization();
            return mAdvertisingIdCollector;
        }

        private static @Nonnull RendererSchemeController getRendererSchemeController() {
            waitOnInitialization();
            return mRendererSchemeController;
        }

        /**
         * Blocks the caller, with no timeout, until initialize has counted the latch down.
         */
        private static void waitOnInitialization() {
            try {
                mInitializationLatch.await();
            } catch (final InterruptedException e) {
                // On interrupt the wait ends with only a warning. The exception is not rethrown
                // and the thread's interrupt status stays cleared, so the getter returns whatever
                // its field holds, which is null if initialize has not yet run.
                DLog.warnf("PlayerResourcesExternalParamHolder, interrupted waiting for "
                        + "initialization latch %s", e);
            }
        }
    }
}
