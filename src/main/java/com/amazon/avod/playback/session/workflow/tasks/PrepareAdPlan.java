/*
 * Builds the ad plan for a streaming title as an asynchronous workflow task, and in the code shown
 * it only ever reports success, never failure. execute() syncs the ad URIs, arms a timeout timer
 * and, for non-live titles watched by a non-child user, asks the ad plan factory for a plan and
 * installs it in the ad-enabled playback manager's context. Fetch errors of the two caught types
 * are logged and counted, and playback goes on without a plan. execute(), the timer callback and
 * executeAbort() all end in notifyTaskCompletedIfNecessary(), which shares a flag under
 * mTaskCompleteLock, so whichever runs first completes the task and later calls do nothing.
 */
package com.amazon.avod.playback.session.workflow.tasks;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.identity.AndroidIdentity;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.ads.AdPlan;
import com.amazon.avod.media.ads.internal.config.AdsConfig;
import com.amazon.avod.media.ads.internal.state.AdEnabledPlaybackTimer;
import com.amazon.avod.media.framework.MediaSystemSharedDependencies;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.service.cache.PlayerResourcesCache;
import com.amazon.avod.media.service.cache.PlayerResourcesCacheRequest;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.SimpleCounterMetric;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.playback.session.PlaybackSessionContext;
import com.amazon.avod.playback.session.PlaybackSessionResources;
import com.amazon.avod.threading.Tickers;
import com.amazon.avod.playbackclient.utils.VideoMaterialTypeUtils;
import com.amazon.avod.playbackresource.PlaybackResources;
import com.amazon.avod.pmet.PMETEventReporter;
import com.amazon.avod.util.DLog;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.base.Ticker;
import com.google.common.collect.ImmutableList;
import com.google.common.eventbus.EventBus;

import java.util.TimerTask;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Retrieves the AdPlan.  In the current implementation, it always
 * succeeds.
 */
public class PrepareAdPlan extends AsyncResponseBasedTask {
    /**
     * Name of the failure counter. Each failure is also tagged with the simple class name of the
     * underlying cause, so failures can be split by error type.
     */
    private static final String AD_PLAN_RETRIEVAL_FAILED_COUNTER_NAME = "AdPlanRetrievalFailed";

    /**
     * Guards mIsTaskComplete, which the workflow thread and the timer thread both read and write.
     */
    private final Object mTaskCompleteLock = new Object();

    // Guarded by mTaskCompleteLock
    private boolean mIsTaskComplete = false;

    private final PlaybackSessionResources mPlaybackSessionResources;
    private final PlaybackSessionContext mPlaybackSessionContext;
    private final AdEnabledPlaybackTimer mAdEnabledPlaybackTimer;
    private final Ticker mTicker;
    private final PMETEventReporter mPMETEventReporter;
    private final PlayerResourcesCache mPlayerResourcesCache;

    @Nonnull
    private final AndroidIdentity mIdentity;

    @Nonnull
    private final AdsConfig mAdsConfig;

    /**
     * Package-private constructor that lets every collaborator be injected. Each argument is
     * checked for null, so a missing dependency fails here and not later during execute().
     */
    PrepareAdPlan(@Nonnull final EventBus eventBus,
                  @Nonnull final ExceptionCallback exceptionCallback,
                  @Nonnull final PlaybackSessionResources playbackSessionResources,
                  @Nonnull final PlaybackSessionContext playbackSessionContext,
                  @Nonnull final AdEnabledPlaybackTimer adEnabledPlaybackTimer,
                  @Nonnull final Ticker ticker,
                  @Nonnull final PMETEventReporter pmetEventReporter,
                  @Nonnull final PlayerResourcesCache playerResourcesCache,
                  @Nonnull final AndroidIdentity identity,
                  @Nonnull final AdsConfig adsConfig) {
        super(eventBus, exceptionCallback);
        this.mPlaybackSessionResources =
            Preconditions.checkNotNull(playbackSessionResources, "playbackSessionResources");
        this.mPlaybackSessionContext = Preconditions.checkNotNull(playbackSessionContext, "playbackSessionContext");
        this.mAdEnabledPlaybackTimer = Preconditions.checkNotNull(adEnabledPlaybackTimer, "adEnabledPlaybackTimer");
        this.mTicker = Preconditions.checkNotNull(ticker, "ticker");
        this.mPMETEventReporter = Preconditions.checkNotNull(pmetEventReporter, "pmetEventReporter");
        this.mPlayerResourcesCache = Preconditions.checkNotNull(playerResourcesCache, "playerResourcesCache");
        this.mIdentity = Preconditions.checkNotNull(identity, "identity");
        this.mAdsConfig = Preconditions.checkNotNull(adsConfig, "adsConfig");
    }

    /**
     * Production constructor that fills in the shared singletons. The timer's timeout comes from
     * the ad clip prepare timeout in AdsConfig.
     */
    public PrepareAdPlan(@Nonnull final EventBus eventBus,
                         @Nonnull final ExceptionCallback exceptionCallback,
                         @Nonnull final PlaybackSessionResources playbackSessionResources,
                         @Nonnull final PlaybackSessionContext playbackSessionContext) {
        this(eventBus,
                exceptionCallback,
                playbackSessionResources,
                playbackSessionContext,
                new AdEnabledPlaybackTimer(AdsConfig.getInstance().getAdClipPrepareTimeout()),
                Tickers.androidTicker(),
                new PMETEventReporter(),
                PlayerResourcesCache.getInstance(),
                MediaSystemSharedDependencies.getInstance().getIdentity(),
                AdsConfig.getInstance());
    }

    @Override
    protected void execute() throws MediaException {
        // Skip ad plan retrieve for offline playback
        if (mPlaybackSessionContext.getDownload() != null) {
            notifyTaskCompletedIfNecessary();
            return;
        }

        DLog.logf("Preparing ad plan...");
        TraceKey adPlanRetrievalTrace = Profiler.beginTrace(Profiler.TraceLevel.CRITICAL, "%s:AdPlanRetrieval", getClass().getSimpleName());
        // Synchronize ad URIs
        mPlaybackSessionResources.getAdUriProxy().sync();
        // The timer is armed before the fetch. If it fires first, reportTimeoutError() completes
        // the task so the workflow can move on while newAdPlan is still running. The later
        // completion call then does nothing.
        mAdEnabledPlaybackTimer.start(new TimerTask() {
            @Override
            public void run() {
                PrepareAdPlan.this.reportTimeoutError();
            }
        });

        final VideoSpecification videoSpec = mPlaybackSessionContext.getVideoSpec();
        final PlaybackEventReporter eventReporter = mPlaybackSessionResources.getEventReporter().getPlaybackReporter();
        final String currentOfferType = mPlaybackSessionContext.getVideoOptions().getOfferType();
        // True only when the config suppresses cuepoints for children, a current user exists, and
        // that user is a child. If no user is present, this is false and the plan is fetched.
        final boolean isChildRole = (mAdsConfig.shouldSuppressCuepointsForChildRole() &&
                mIdentity.getHouseholdInfo().getCurrentUser().isPresent() &&
                mIdentity.getHouseholdInfo().getCurrentUser().get().isChild());

        /* Fetch the ad plan only when:
           - we are not playing live content and
           - the current user is not a child role with suppressed cuepoints
         */
        if (!videoSpec.isLiveStream() && !isChildRole) {
            try {
                final Optional<PlaybackResources> playbackResourcesOptional = mPlayerResourcesCache.
                        getResourcesIfPresent(new PlayerResourcesCacheRequest(
                                videoSpec.getTitleId(),
                                VideoMaterialTypeUtils.fromPlayersContentType(videoSpec.getContentType()),
                                videoSpec.getPrimaryAudioTrackId(),
                                videoSpec.getPlaybackToken()));
                PlaybackResources playbackResources = null;
                // Cached playback resources are handed to the factory only when this client id has
                // the feature enabled; otherwise the factory gets null. If the feature is on but
                // the cache lookup came back absent, Guava's Optional.get() throws
                // IllegalStateException, which the catch below counts as a failed retrieval.
                if(mPlaybackSessionResources.getPlaybackConfig().
                        getPlaybackGetResourcesStateEnabled(
                                mPlaybackSessionContext.getVideoOptions().getClientId()))
                {
                     playbackResources = playbackResourcesOptional.get();
                }
                // Started after the cache lookup, so the AdPlanDownloaded metric measures only the
                // newAdPlan call.
                final Stopwatch stopwatch = Stopwatch.createStarted(mTicker);
                final AdPlan adPlan = mPlaybackSessionResources.getAdPlanFactory().newAdPlan(
                        videoSpec.getTitleId(),
                        currentOfferType,
                        eventReporter,
                        videoSpec.getDuration(),
                        videoSpec.isTrailer(),
                        getConsumptionId(),
                        playbackResources,
                        mPlaybackSessionContext.getRendererSchemeType());
                DLog.logf("Successfully acquired ad plan.");
                eventReporter.reportMetric("AdEvent",
                        "AdPlanDownloaded", new TimeSpan(stopwatch.stop()), currentOfferType, null);
                // Update the adEnabledPlaybackContext with new plan
                mPlaybackSessionContext.getAdEnabledPlaybackManager().getContext().updatePlan(adPlan);
            } catch (final MediaException | IllegalStateException e) {
                final String errorMessage = String.format("Error acquiring ad plan: %s", e.getMessage());
                DLog.errorf(errorMessage);
                eventReporter.reportError("AdPlanError", errorMessage, null);
                // The counter is tagged with the wrapped cause when one exists. For example, a
                // MediaException wrapping an IOException is counted as "IOException", while an
                // unwrapped IllegalStateException is counted under its own name.
                final Throwable cause = e.getCause() != null ? e.getCause() : e;
                mPMETEventReporter.reportCounterMetric(new SimpleCounterMetric(
                        AD_PLAN_RETRIEVAL_FAILED_COUNTER_NAME, ImmutableList.of("Counter",
                        cause.getClass().getSimpleName())));
            }
        }
        // Reached after both a successful fetch and a caught failure. The trace ends after
        // completion is signalled.
        notifyTaskCompletedIfNecessary();
        Profiler.endTrace(adPlanRetrievalTrace);
    }

    @Override
    public void executeAbort() {
        notifyTaskCompletedIfNecessary();
    }

    /**
     * Runs on the timer's thread. The early check avoids logging a timeout once the task has
     * already finished, and notifyTaskCompletedIfNecessary() repeats the check under the lock
     * before acting.
     */
    void reportTimeoutError() {
        synchronized (mTaskCompleteLock) {
            if (mIsTaskComplete) {
                return;
            }
        }

        final PlaybackEventReporter eventReporter = mPlaybackSessionResources.getEventReporter().getPlaybackReporter();
        final String errorMessage = String.format("Timed out download ad plan after %s", mAdEnabledPlaybackTimer.getTimeout());

        DLog.errorf(errorMessage);
        eventReporter.reportError("AdPlanError", errorMessage, null);
        notifyTaskCompletedIfNecessary();
    }

    /**
     * Idempotent completion. The first caller stops the timer, sets the flag and notifies success,
     * all inside the lock, so notifyTaskSuccess() runs at most once per task.
     */
    private void notifyTaskCompletedIfNecessary() {
        synchronized (mTaskCompleteLock) {
            if (mIsTaskComplete) {
                return;
            }

            mAdEnabledPlaybackTimer.stop();
            mIsTaskComplete = true;
            notifyTaskSuccess();
        }
    }

    /**
     * @return Consumption ID
     */
    @Nullable
    protected String getConsumptionId() {
        // Returns null while the playback context has no content session.
        final ContentSession contentSession = mPlaybackSessionContext.getContentSession();
        return contentSession != null ? contentSession.getConsumptionId() : null;
    }
}
