package com.amazon.avod.insights;

import android.content.Context;

import com.amazon.avod.core.BorgFailureDetails;
import com.amazon.avod.events.EventManager;
import com.amazon.avod.events.EventType;
import com.amazon.avod.http.internal.TokenKey;
import com.amazon.avod.identity.HouseholdInfo;
import com.amazon.avod.identity.Identity;
import com.amazon.avod.pushnotification.metric.PushNotificationInsightsMetrics;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Reports relevant events to Insights for analytics processing.
 */
public class InsightsEventReporter {

    /**
     * On-demand holder that creates the singleton instance when it is first accessed.
     */
    private static class SingletonHolder {
        /**
         * Not final, so setInstance and resetInstance can replace it. The holder class delays
         * building the default reporter until getInstance or another access first touches the
         * holder.
         */
        private static InsightsEventReporter INSTANCE = new InsightsEventReporter();
    }

    /**
     * Get the singleton instance of this {@link InsightsEventReporter}.
     * @return The singleton instance.
     */
    @Nonnull
    public static InsightsEventReporter getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Override the singleton instance.
     * @param insightsEventReporter The InsightsEventReporter to use as the singleton instance.
     */
    public static void setInstance(@Nonnull final InsightsEventReporter insightsEventReporter) {
        SingletonHolder.INSTANCE = Preconditions.checkNotNull(insightsEventReporter, "insightsEventReporter");
    }

    /**
     * Reset the singleton instance.
     */
    public static void resetInstance() {
        // Each new instance schedules its own factory registration, and the default one gets its
        // own executor thread.
        SingletonHolder.INSTANCE = new InsightsEventReporter();
    }

    private final InitializationLatch mInitializationLatch = new InitializationLatch(this);

    /**
     * All report tasks and the factory registration run on this executor. With the default
     * single-thread executor, they run in submission order.
     */
    private final ExecutorService mReportEventExecutor;
    private final EventManager mEventManager;
    private final InsightsEventFactory mEventFactory;
    private final InsightsConfig mConfig;

    InsightsEventReporter(@Nonnull final ExecutorService reportEventExecutor,
                          @Nonnull final EventManager eventManager,
                          @Nonnull final InsightsEventFactory eventFactory,
                          @Nonnull final InsightsConfig config) {
        mReportEventExecutor = Preconditions.checkNotNull(reportEventExecutor, "reportEventExecutor");
        mEventManager = Preconditions.checkNotNull(eventManager, "eventManager");
        mEventFactory = Preconditions.checkNotNull(eventFactory, "eventFactory");
        mConfig = Preconditions.checkNotNull(config, "config");

        // Blocks the executor thread until initialize completes. With a single-thread executor,
        // report tasks queued meanwhile wait behind it, so they are never built before the factory
        // has a context.
        class RegisterFactoryAfterInitialization implements Runnable {
            @Override
            public void run() {
                mInitializationLatch.waitOnInitializationUninterruptibly();
                mEventManager.registerEventType(EventType.INSIGHTS, mEventFactory);
                mEventManager.registerEventType(EventType.INSIGHTS_BATCH, mEventFactory);
            }
        }
        // Submitted from the constructor, so it is the first task on this executor.
        mReportEventExecutor.execute(new RegisterFactoryAfterInitialization());
    }

    private InsightsEventReporter() {
        this(Executors.newSingleThreadExecutor(),
                EventManager.getInstance(),
                new InsightsEventFactory(),
                InsightsConfig.getInstance());
    }

    /**
     * Initialize the event reporter.
     * @param applicationContext The {@link Context} for the application.
     */
    public void initialize(@Nonnull final Context applicationContext) {
        // The factory is initialized before this latch completes, so the registration task only
        // registers a factory that is ready.
        mInitializationLatch.start(5, TimeUnit.SECONDS);
        mEventFactory.initialize(applicationContext);
        mInitializationLatch.complete();
    }

    /**
     * Report various performance characteristics every time a page is loaded.
     * @param appStartType A string representation of the type of start the app was started with.
     * @param activity The name of the activity being loaded.
     * @param loadEventType The type of metric being reported.
     * @param appState A string representation of the application state.
     * @param activityState A string representation of the activity state.
     * @param edgeCacheState A string indicating if the edge-cache was enabled for the request.
     * @param cacheHitStatus A string indicating the status of the cache-hit for the request.
     * @param loadTimeMillis The number of milliseconds spent loading the page.
     */
    public void reportPageLoad(@Nonnull final String appStartType,
                                   @Nonnull final String activity,
                                   @Nonnull final String loadEventType,
                                   @Nonnull final String appState,
                                   @Nonnull final String activityState,
                                   @Nonnull final String edgeCacheState,
                                   @Nullable final String cacheHitStatus,
                                   @Nonnegative final long loadTimeMillis) {
        // Builder puts reject null values, so a null required argument throws on the caller's
        // thread, before anything is queued.
        final ImmutableMap.Builder<String, Object> pageLoadBuilder = ImmutableMap.<String, Object>builder()
                .put("appStartType", appStartType)
                .put("activity", activity)
                .put("loadEventType", loadEventType)
                .put("appState", appState)
                .put("activityState", activityState)
                .put("edgeCacheState", edgeCacheState)
                .put("loadTimeMillis", loadTimeMillis);

        // cacheHitStatus is the only optional field. It is left out when null.
        if (cacheHitStatus != null) {
            pageLoadBuilder.put("cacheHitStatus", cacheHitStatus);
        }

        // The task records the creation time and token key when it is constructed here on the
        // caller's thread, not when the executor runs it.
        mReportEventExecutor.execute(new CreateAndQueueEvent(InsightsEventType.PAGE_LOAD,
                activity,
                pageLoadBuilder.build()));
    }

    /**
     * Report a notification interaction.
     * @param metadata A map of key/value pairs for additional information about a notification.
     * @param metric PushNotificationInsightsMetrics this notification interaction falls under.
     * @param info OPTIONAL: A map of key/value pairs for additional information about an action that occurred as a result of a notification.
     */
    public void reportNotificationInteraction(@Nonnull final Optional<ImmutableMap<String, Object>> metadata,
                                              @Nonnull final PushNotificationInsightsMetrics metric,
                                              @Nonnull final Optional<ImmutableMap<String, Object>> info) {
        Preconditions.checkNotNull(metadata, "metadata");
        Preconditions.checkNotNull(metric, "metric");
        Preconditions.checkNotNull(info, "result");

        final ImmutableMap.Builder<String, Object> notificationEventBuilder = ImmutableMap.builder();
        if (metadata.isPresent()) {
            notificationEventBuilder.put("metadata", metadata.get());
        }
        if (info.isPresent()) {
            // The key is the metric string plus "info"; a metric of "open" gives "openinfo".
            notificationEventBuilder.put(String.format("%sinfo", metric.getMetric()), info.get());
        }
        mReportEventExecutor.execute(new CreateAndQueueEvent(InsightsEventType.NOTIFICATION,
                metric.getMetric(),
                notificationEventBuilder.build()));
    }

    /**
     * Report an error.
     * @param errorCode The error code indicating the error scenario.
     * @param actionGroup The action group for the failed activity.
     * @param logTag The log tag of the callsite which generated the error event.
     * @param titleId Optional, the title id associated with this error.
     *                null value indicates the absence of a titleId.
     * @param borgFailureDetails Optional, {@link BorgFailureDetails} for the error.
     *                           null value indicates the absence of the parameter.
     */
    public void reportError(@Nonnull final String errorCode,
                            @Nonnull final String actionGroup,
                            @Nonnull final String logTag,
                            @Nullable final String titleId,
                            @Nullable final BorgFailureDetails borgFailureDetails) {
        Preconditions.checkNotNull(errorCode, "errorCode");
        Preconditions.checkNotNull(actionGroup, "actionGroup");
        Preconditions.checkNotNull(logTag, "logTag");

        final ImmutableMap.Builder<String, Object> errorEventBuilder = ImmutableMap.<String, Object>builder()
                .put("errorCode", errorCode)
                .put("actionGroup", actionGroup)
                .put("logTag", logTag);
        if (titleId != null) {
            errorEventBuilder.put("titleId", titleId);
        }
        if (borgFailureDetails != null) {
            // Absent failure details are omitted field by field.
            InsightsEventFactory.putIfPresent(errorEventBuilder, "requestId", borgFailureDetails.getRequestId());
            InsightsEventFactory.putIfPresent(errorEventBuilder, "errorId", borgFailureDetails.getErrorId());
            InsightsEventFactory.putIfPresent(errorEventBuilder, "exception", borgFailureDetails.getExceptionClassName());
            InsightsEventFactory.putIfPresent(errorEventBuilder, "errorMessage", borgFailureDetails.getErrorMessage());
            InsightsEventFactory.putIfPresent(errorEventBuilder, "atomSourceFailures", borgFailureDetails.getAtomSourceFailureMap());
        }

        // The subtype joins action group and error code, for example "Player" and "E42" give
        // "Player:E42".
        mReportEventExecutor.execute(new CreateAndQueueEvent(InsightsEventType.ERROR,
                String.format("%s:%s", actionGroup, errorCode),
                errorEventBuilder.build()));
    }

    /**
     * Report a change to the current locale.
     * @param oldLocale The previous locale String.
     * @param newLocale The new locale String.
     * @param localeResolutionReason The reason the locale was resolved.
     * @param localizationType The localization type.
     */
    public void reportLocaleChange(@Nonnull final String oldLocale,
                                   @Nonnull final String newLocale,
                                   @Nonnull final String localeResolutionReason,
                                   @Nonnull final String localizationType) {
        Preconditions.checkNotNull(oldLocale, "oldLocale");
        Preconditions.checkNotNull(newLocale, "newLocale");
        Preconditions.checkNotNull(localeResolutionReason, "localeResolutionReason");
        Preconditions.checkNotNull(localizationType, "localizationType");

        final ImmutableMap.Builder<String, Object> localeChangeEventBuilder = ImmutableMap.<String, Object>builder()
                .put("oldLocale", oldLocale)
                .put("newLocale", newLocale)
                .put("localeResolutionReason", localeResolutionReason)
                .put("localizationType", localizationType);

        // The subtype records the transition, for example "en_US" and "fr_FR" give "en_US->fr_FR".
        mReportEventExecutor.execute(new CreateAndQueueEvent(InsightsEventType.LOCALE_CHANGE,
                String.format("%s->%s", oldLocale, newLocale),
                localeChangeEventBuilder.build()));
    }

    /**
     * Report the capability set ID of the current device.
     * @param capabilitySetId The capability set ID of the current device.
     *          An absent value is reported as "NO_DATA".
     */
    public void reportDeviceCapabilities(@Nonnull final Optional<String> capabilitySetId) {
        Preconditions.checkNotNull(capabilitySetId, "capabilitySetId");

        final ImmutableMap.Builder<String, Object> deviceCapsEventBuilder = ImmutableMap.<String, Object>builder()
                .put("dcaps_device_capability_set_id", capabilitySetId.or("NO_DATA"));

        // An absent id is sent as "NO_DATA" in both the body and the subtype, so those reports
        // stay grouped.
        mReportEventExecutor.execute(new CreateAndQueueEvent(InsightsEventType.DEVICE_CAPABILITIES,
                String.format("%s", capabilitySetId.or("NO_DATA")),
                deviceCapsEventBuilder.build()));
    }

    /**
     * Report the InsightsEventType.PREVIEW_ROLLS attributes to Insights.
     * @param previewRollsEventType The type of preview rolls event being reported.
     * @param previewType The type of preview.
     * @param playerState The state of the video player when this InsightsEvent is requested.
     * @param fragmentState The state the preview fragment was in when this
     *        InsightsEvent was requested.
     * @param containerState The state the preview container was in when this InsightsEvent
     *              was requested.
     * @param previewPosition The position within the current preview that the event is taking place at.
     * @param bufferCount The buffer count at the time of the event.
     */
    public void reportPreviewRollsEvent(@Nonnull final String previewRollsEventType,
                                        @Nonnull final String previewType,
                                        @Nonnull final String playerState,
                                        @Nonnull final String fragmentState,
                                        @Nonnull final String containerState,
                                        final int previewPosition,
                                        final int bufferCount) {
        Preconditions.checkNotNull(previewRollsEventType, "eventType");
        Preconditions.checkNotNull(previewType, "previewType");
        Preconditions.checkNotNull(playerState, "playerState");
        Preconditions.checkNotNull(fragmentState, "fragmentState");
        Preconditions.checkNotNull(containerState, "containerState");

        final ImmutableMap.Builder<String, Object> previewRollEventBuilder = ImmutableMap.<String, Object>builder()
                .put("previewType", previewType)
                .put("playerState", playerState)
                .put("fragmentState", fragmentState)
                .put("containerState", containerState)
                .put("previewPosition", previewPosition)
                .put("bufferCount", bufferCount);

        mReportEventExecutor.execute(new CreateAndQueueEvent(InsightsEventType.PREVIEW_ROLLS,
                previewRollsEventType, previewRollEventBuilder.build()));
    }

    /**
     * Report the InsightsEventType.DOWNLOAD attributes to Insights.
     * @param reason {@link Optional String} The reason reported for this download.
     * @param titleId The titles unique ID.
     * @param contentType The content type of the title.
     * @param isAutoDownload Whether this is an auto download.
     * @param isFullyWatched Whether the title is fully watched.
     * @param downloadQuality The download quality of this download.
     * @param userDownloadState The state of this titles download.
     * @param assetSyncActionType {@link Optional String} The sync action type of this asset
     *          related to the titles download.
     * @param assetSyncActionReason {@link Optional String} The sync action reason of this asset
     *          related to the titles download.
     */
    public void reportDownloadTitleInfo(@Nonnull final Optional<String> reason,
                                        @Nonnull final String titleId,
                                        @Nonnull final String contentType,
                                        final boolean isAutoDownload,
                                        final boolean isFullyWatched,
                                        @Nonnull final String downloadQuality,
                                        @Nonnull final String userDownloadState,
                                        @Nonnull final Optional<String> assetSyncActionType,
                                        @Nonnull final Optional<String> assetSyncActionReason) {
        // There are no explicit null checks here. A null required string still throws on put, and
        // a null Optional throws when queried.
        final ImmutableMap.Builder<String, Object> downloadTitleEventBuilder = ImmutableMap.<String, Object>builder()
                .put("titleId", titleId)
                .put("contentType", contentType)
                .put("isAutoDownload", isAutoDownload)
                .put("isFullyWatched", isFullyWatched)
                .put("downloadQuality", downloadQuality)
                .put("userDownloadState", userDownloadState);

        if (reason.isPresent()) {
            downloadTitleEventBuilder.put("reason", reason.get());
        }
        if (assetSyncActionType.isPresent()) {
            downloadTitleEventBuilder.put("syncActionType", assetSyncActionType.get());
        }
        if (assetSyncActionReason.isPresent()) {
            downloadTitleEventBuilder.put("syncActionReason", assetSyncActionReason.get());
        }
        mReportEventExecutor.execute(new CreateAndQueueEvent(InsightsEventType.DOWNLOAD,
                InsightsEventSubtype.DOWNLOAD_TITLE_INFO.toReportableString(), downloadTitleEventBuilder.build()));
    }

    /**
     * Report the InsightsEventType.DOWNLOAD attributes to Insights.
     * @param isAutoDownloadsToggledOn The autoDownloads setting value.
     * @param episodesToDownload The episodesToDownload setting value.
     * @param isDeleteWatchedDownloadsToggledOn The deleteWatchedDownloads setting value.
     */
    public void reportAutoDownloadsSettings(final boolean isAutoDownloadsToggledOn,
                                            @Nonnegative final int episodesToDownload,
                                            final boolean isDeleteWatchedDownloadsToggledOn) {
        final ImmutableMap.Builder<String, Object> downloadSettingsEventBuilder = ImmutableMap.<String, Object>builder()
                .put("isAutoDownloadsToggledOn", isAutoDownloadsToggledOn)
                .put("episodesToDownload", episodesToDownload)
                .put("isDeleteWatchedDownloadsToggledOn", isDeleteWatchedDownloadsToggledOn);

        mReportEventExecutor.execute(new CreateAndQueueEvent(InsightsEventType.DOWNLOAD,
                InsightsEventSubtype.AUTO_DOWNLOADS_SETTINGS.toReportableString(), downloadSettingsEventBuilder.build()));
    }

    /**
     * Captures the caller's time and token key at construction. The enablement check and building
     * the event happen later, on the executor.
     */
    private class CreateAndQueueEvent implements Runnable {

        private final InsightsEventType mLogType;
        private final String mEventSubtype;
        private final Map<String, Object> mAdditionalData;
        private final long mCreationTime;
        @Nullable
        private final TokenKey mTokenKey;

        CreateAndQueueEvent(@Nonnull final InsightsEventType logType,
                            @Nonnull final String eventSubtype,
                            @Nonnull final Map<String, Object> additionalData) {
            mLogType = Preconditions.checkNotNull(logType, "logType");
            mEventSubtype = Preconditions.checkNotNull(eventSubtype, "eventSubType");
            mAdditionalData = Preconditions.checkNotNull(additionalData, "additionalData");
            mCreationTime = System.currentTimeMillis();
            // A token key is attached only when Identity is initialized and a current user is
            // present. Otherwise the event is queued with a null key.
            final Identity identity = Identity.getInstance();
            if (identity.isInitialized()) {
                final HouseholdInfo householdInfo = identity.getHouseholdInfo();
                if (householdInfo.getCurrentUser().isPresent()) {
                    mTokenKey = TokenKey.forCurrentProfile(householdInfo);
                } else {
                    mTokenKey = null;
                }
            } else {
                mTokenKey = null;
            }
        }

        @Override
        public void run() {
             // Config is read when the task runs, not when the report was made. Filtered events
             // are dropped, not deferred.
             if (!mConfig.isReportingEnabled() || !mConfig.isLogTypeEnabled(mLogType)) {
                 DLog.logf("Insights: Ignoring reporting %s event to Insights for %s because %s",
                         mLogType.getName(),
                         mEventSubtype,
                         (mConfig.isReportingEnabled())
                                 ? "the event is blacklisted"
                                 : "reporting is disabled.");
                return;
            }

            // createLogEventData requires the factory to be initialized. The default single-thread
            // executor ensures this by running the registration task first.
            mEventManager.queueEventAsync(mEventFactory.createLogEventData(
                    mLogType,
                    mEventSubtype,
                    mAdditionalData,
                    mCreationTime,
                    mTokenKey));
        }
    }
}
