/*
 * Fetches the ad plan for a title off the calling thread and hands the result to a listener.
 * prepareAdPlan syncs the context's URI proxy, starts the playback timer with a timeout task, then
 * queues acquireManifest on the executor. acquireManifest either skips retrieval and delivers the
 * empty plan, builds a plan through the factory, or falls back to the empty plan when the factory
 * throws a MediaException, and then stops the timer. If the timeout task runs, reportTimeoutError
 * reports an error, delivers the empty plan and posts a retriable network error event, so the
 * listener is given an empty plan where retrieval fails.
 */
package com.amazon.avod.media.ads.internal.state;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSession;
import com.amazon.avod.event.AdEventTransport;
import com.amazon.avod.identity.AndroidIdentity;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.ads.AdPlan;
import com.amazon.avod.media.ads.internal.AdPlanFactory;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;
import com.amazon.avod.media.ads.internal.EmptyAdPlan;
import com.amazon.avod.media.ads.internal.config.AdsConfig;
import com.amazon.avod.media.framework.MediaSystemSharedDependencies;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.event.playback.RetriablePlaybackErrorEvent;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.SimpleCounterMetric;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.threading.Tickers;
import com.amazon.avod.pmet.PMETEventReporter;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.base.Ticker;
import com.google.common.collect.ImmutableList;

import java.util.TimerTask;
import java.util.concurrent.ExecutorService;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Manages acquiring the list of avails for a title. Based on an already
 * constructed {@link AdPlanFactory}, {@link ExecutorService}, etc, this retriever
 * requests the plan asynchronously on the executor.
 *
 * When the plan is ready, it will notify its listener, who can then determine
 * how to proceed with the remaining ad-related configuration on the player.
 */
@Deprecated
public class AsyncAdPlanRetriever {
    /**
     * Receives either a factory-built plan or EmptyAdPlan.INSTANCE; it is called from the executor
     * thread in acquireManifest, or from whatever runs the timeout task.
     */
    public interface AsyncAdPlanRetrieverListener {
        /**
         * Called when the ad plan is ready, or if an error occurs and
         * playback should continue without ads.
         *
         * @param plan The ad plan for this title, or an empty plan if none is available.
         */
        void notifyRetrievalComplete(@Nonnull final AdPlan plan);
    }
    /**
     * Counter reported through PMET when the factory throws a MediaException, tagged with the
     * simple class name of the failure's cause.
     */
    static final String AD_PLAN_RETRIEVAL_FAILED_COUNTER_NAME = "AdPlanRetrievalFailed";

    private final ExecutorService mExecutor;
    private final AdPlaybackStateMachineContext mContext;
    private final AdPlanFactory mPlanFactory;
    private final String mOfferType;
    private final AsyncAdPlanRetrieverListener mListener;
    private final Ticker mTicker;
    private final PMETEventReporter mPMETEventReporter;
    @Nonnull
    private final AdEventTransport mAdEventTransport;
    @Nonnull
    private final AndroidIdentity mIdentity;
    @Nonnull
    private final AdsConfig mAdsConfig;

    /**
     * Started with mTimeoutTask in prepareAdPlan and stopped by acquireManifest once a plan or
     * fallback is delivered; getTimeout supplies the duration quoted in the timeout message.
     */
    private final AdEnabledPlaybackTimer mTimer;
    /**
     * A single Runnable instance bound to acquireManifest, handed to the executor by
     * prepareAdPlan.
     */
    private final Runnable mAcquireRunnable = this::acquireManifest;
    /**
     * Handed to mTimer.start; when it runs it delegates to reportTimeoutError.
     */
    private final TimerTask mTimeoutTask = new TimerTask() {
        @Override
        public void run() {
            reportTimeoutError();
        }
    };

    /**
     * Creates an instance that will execute retrieval tasks on {@code executor},
     * and notify {@code listener} when complete via
     * {@link AsyncAdPlanRetrieverListener#notifyRetrievalComplete(AdPlan)}.
     */
    public AsyncAdPlanRetriever(@Nonnull final AdPlaybackStateMachineContext context,
                                @Nonnull final AdPlanFactory planFactory,
                                @Nonnull final ExecutorService executor,
                                @Nonnull final AdEnabledPlaybackTimer timer,
                                @Nonnull final String offerType,
                                @Nonnull final AsyncAdPlanRetrieverListener listener,
                                @Nonnull final AdEventTransport adEventTransport) {
        // Fills in the production collaborators: the Android ticker for timing, a new PMET
        // reporter, the identity from the shared media dependencies singleton and the AdsConfig
        // singleton.
        this(context, planFactory, executor, timer, offerType, listener,
                Tickers.androidTicker(), new PMETEventReporter(), adEventTransport,
                MediaSystemSharedDependencies.getInstance().getIdentity(), AdsConfig.getInstance());
    }

    /**
     * Lets the ticker, PMET reporter, identity and config be injected; every argument is
     * null-checked, and a null throws NullPointerException naming that parameter.
     */
    AsyncAdPlanRetriever(@Nonnull final AdPlaybackStateMachineContext context,
                         @Nonnull final AdPlanFactory planFactory,
                         @Nonnull final ExecutorService executor,
                         @Nonnull final AdEnabledPlaybackTimer timer,
                         @Nonnull final String offerType,
                         @Nonnull final AsyncAdPlanRetrieverListener listener,
                         @Nonnull final Ticker ticker,
                         @Nonnull final PMETEventReporter pmetEventReporter,
                         @Nonnull final AdEventTransport adEventTransport,
                         @Nonnull final AndroidIdentity identity,
                         @Nonnull final AdsConfig adsConfig) {
        mContext = Preconditions.checkNotNull(context, "context");
        mPlanFactory = Preconditions.checkNotNull(planFactory, "planFactory");
        mExecutor = Preconditions.checkNotNull(executor, "executor");
        mTimer = Preconditions.checkNotNull(timer, "timer");
        mOfferType = Preconditions.checkNotNull(offerType, "offerType");
        mListener = Preconditions.checkNotNull(listener, "listener");
        mTicker = Preconditions.checkNotNull(ticker, "ticker");
        mPMETEventReporter = Preconditions.checkNotNull(pmetEventReporter, "pmetEventReporter");
        mAdEventTransport = Preconditions.checkNotNull(adEventTransport, "adEventTransport");
        mIdentity = Preconditions.checkNotNull(identity, "identity");
        mAdsConfig = Preconditions.checkNotNull(adsConfig, "adsConfig");
    }

    /**
     * Starts the asynchronous request to obtain the ad plan for this title. When complete,
     * the listener callback will be notified and provided the plan for the title.
     */
    public void prepareAdPlan() {
        DLog.logf("Preparing ad plan...");
        // Runs on the calling thread before the timer starts, so its duration does not count
        // against the timeout.
        mContext.getUriProxy().sync();
        // The timer starts before the work is queued, so time spent waiting in the executor queue
        // also counts against the timeout.
        mTimer.start(mTimeoutTask);
        mExecutor.execute(mAcquireRunnable);
    }

    void acquireManifest() {
        // This trace is ended on the early-return path and after the try/catch.
        final TraceKey adPlanRetrievalTraceKey = Profiler.beginTrace(Profiler.TraceLevel.CRITICAL, "%s:AdPlanRetrieval", AsyncAdPlanRetriever.class.getSimpleName());
        final VideoSpecification videoSpec = mContext.getVideoSpecification();
        final PlaybackEventReporter reporter = mContext.getPrimaryEventReporter();

        // Live streams get no plan here, nor does a current user who is a child when the config
        // asks to suppress cuepoints for the child role; the isPresent check guards the get calls.
        // No factory call, metric or error report happens on this path.
        if (videoSpec.isLiveStream() || (mAdsConfig.shouldSuppressCuepointsForChildRole()
                && mIdentity.getHouseholdInfo().getCurrentUser().isPresent()
                && mIdentity.getHouseholdInfo().getCurrentUser().get().isChild())) {
            mListener.notifyRetrievalComplete(EmptyAdPlan.INSTANCE);
            mTimer.stop();
            Profiler.endTrace(adPlanRetrievalTraceKey);
            return;
        }

        try {
            // Timed with the injected ticker; the elapsed time becomes the AdPlanDownloaded metric
            // below.
            final Stopwatch watch = Stopwatch.createStarted(mTicker);
            // Blocks the executor thread while the plan is built; the consumption id passed here
            // may be null when getConsumptionId cannot obtain one.
            final AdPlan plan =
                    mPlanFactory.newAdPlan(videoSpec.getTitleId(), mOfferType, reporter,
                            videoSpec.getDuration(), videoSpec.isTrailer(), getConsumptionId(), null,
                            mContext.getPlaybackSessionContext().getRendererSchemeType());
            DLog.logf("Successfully acquired ad plan.");
            reporter.reportMetric("AdEvent",
                    "AdPlanDownloaded",
                    new TimeSpan(watch.stop()),
                    mOfferType,
                    null);
            // The listener is notified before the timer is stopped below.
            mListener.notifyRetrievalComplete(plan);
        } catch (MediaException e) {
            final String errorMessage = String.format("Error acquiring ad plan: %s", e.getMessage());
            DLog.errorf(errorMessage);
            reporter.reportError("AdPlanError",
                    errorMessage,
                    null);

            // The cause is preferred as the counter tag: a MediaException wrapping an IOException
            // counts under "IOException", while one with no cause counts under its own class name.
            final Throwable cause = e.getCause() == null ? e : e.getCause();
            mPMETEventReporter.reportCounterMetric(new SimpleCounterMetric(
                    AD_PLAN_RETRIEVAL_FAILED_COUNTER_NAME,
                    ImmutableList.of("Counter", cause.getClass().getSimpleName())));

            // Posts a retriable error carrying the original exception at time zero, and the
            // listener still gets the empty plan so playback can go on without ads.
            mAdEventTransport.postEvent(new RetriablePlaybackErrorEvent(TimeSpan.ZERO, e));
            mListener.notifyRetrievalComplete(EmptyAdPlan.INSTANCE);
        }

        // Stopping the timer once a plan or fallback is delivered keeps mTimeoutTask from also
        // reporting a timeout.
        mTimer.stop();
        Profiler.endTrace(adPlanRetrievalTraceKey);
    }

    void reportTimeoutError() {
        // Quotes the timer's configured timeout in the error text.
        final String errorMessage = String.format("Timed out download ad plan after %s", mTimer.getTimeout());
        DLog.errorf(errorMessage);
        mContext.getPrimaryEventReporter().reportError("AdPlanError", errorMessage, null);
        // The listener gets the empty plan first; the posted error wraps a NETWORK_ERROR
        // ContentException rather than an exception from the factory.
        mListener.notifyRetrievalComplete(EmptyAdPlan.INSTANCE);
        mAdEventTransport.postEvent(new RetriablePlaybackErrorEvent(TimeSpan.ZERO,
                new ContentException(ContentException.ContentError.NETWORK_ERROR, "Timeout downloading Ad Plan")));
    }

    /**
     * Gets this viewing session's consumption id that can
     * be used as a unique session id when we report Aloysius avail data.
     *
     * @return String consumption id, or null if unavailable
     */
    @Nullable
    protected String getConsumptionId() {
        // A null content session and an IllegalStateException from it both leave the result null.
        final ContentSession contentSession = mContext.getPlaybackSessionContext().getContentSession();
        String consumptionId = null;

        if (contentSession != null) {
            try {
                consumptionId = contentSession.getConsumptionId();
            } catch (final IllegalStateException ise) {
                // Continue without a consumption id.
                DLog.warnf("cannot get consumption id for Aloysius reporting : %s", String.valueOf(ise.getLocalizedMessage()));
            }
        }
        return consumptionId;
    }

}
