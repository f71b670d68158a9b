/*
 * Builds the JSON payloads for Insights log events and turns queued event data back into sendable
 * event models. createLogEventData puts the event's type, subtype, info map and timestamp into one
 * map. It then adds shared userData, appState and appMetadata blocks drawn from the injected
 * singletons, and wraps the JSON string in a BaseEventData of type INSIGHTS. createEvent maps
 * stored data back to objects: INSIGHTS_BATCH data becomes a batched request carrying device query
 * parameters, and INSIGHTS data with a recognised name becomes a log event. initialize must run
 * before createLogEventData, because the shared fields read the application context it stores.
 */
package com.amazon.avod.insights;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.amazon.avod.app.VersionProperties;
import com.amazon.avod.config.TerritoryConfig;
import com.amazon.avod.connectivity.DetailedNetworkInfo;
import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.events.Event;
import com.amazon.avod.events.EventData;
import com.amazon.avod.events.EventModelFactory;
import com.amazon.avod.events.EventPriority;
import com.amazon.avod.events.EventType;
import com.amazon.avod.events.data.BaseEventData;
import com.amazon.avod.experiments.MobileWeblab;
import com.amazon.avod.http.internal.TokenKey;
import com.amazon.avod.identity.DeviceProperties;
import com.amazon.avod.identity.HouseholdInfo;
import com.amazon.avod.identity.Identity;
import com.amazon.avod.identity.User;
import com.amazon.avod.locale.Localization;
import com.amazon.avod.locale.internal.ActiveActivities;
import com.amazon.avod.locale.internal.SystemLocaleTracker;
import com.amazon.avod.purchase.AssociateTagManager;
import com.amazon.avod.purchase.AssociateTagRequestSource;
import com.amazon.avod.sessionmetrics.CustomerSessionManager;
import com.amazon.avod.util.AppVersionHelper;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.amazon.avod.util.JSONUtils;
import com.amazon.avod.util.Preconditions2;
import com.amazon.avod.util.display.metrics.ConfigurationCache;
import com.amazon.avod.weblabs.ActiveWeblabs;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Factory class for building Insights JSON events.
 */
public class InsightsEventFactory implements EventModelFactory {

    /**
     * Empty session id used for the events created by this factory.
     */
    private static final String NO_SESSION_ID = "";

    /**
     * Guards mContext: initialize starts and completes it, and createLogEventData calls
     * checkInitialized on it before addSharedFieldsToBody reads the context.
     */
    private final InitializationLatch mInitializationLatch = new InitializationLatch(this);

    private final InsightsConfig mConfig;
    private final Identity mIdentity;
    private final DeviceProperties mDeviceProperties;
    private final VersionProperties mVersionProperties;
    private final ConfigurationCache mConfigurationCache;
    private final TerritoryConfig mTerritoryConfig;
    private final Localization mLocalization;
    private final SystemLocaleTracker mSystemLocaleTracker;
    private final NetworkConnectionManager mNetworkConnectionManager;
    private final CustomerSessionManager mSessionManager;
    private final ActiveActivities mActiveActivities;
    private final AssociateTagManager mAssociateTagManager;
    /**
     * Not final because it is assigned in initialize rather than the constructor, so it stays null
     * until initialize runs.
     */
    private Context mContext;

    InsightsEventFactory(
            @Nonnull final InsightsConfig config,
            @Nonnull final Identity identity,
            @Nonnull final DeviceProperties deviceProperties,
            @Nonnull final VersionProperties versionProperties,
            @Nonnull final ConfigurationCache configurationCache,
            @Nonnull final TerritoryConfig territoryConfig,
            @Nonnull final Localization localization,
            @Nonnull final SystemLocaleTracker systemLocaleTracker,
            @Nonnull final NetworkConnectionManager networkConnectionManager,
            @Nonnull final CustomerSessionManager sessionManager,
            @Nonnull final ActiveActivities activeActivities,
            @Nonnull final AssociateTagManager associateTagManager) {
        // Every dependency is null-checked up front, so a missing one fails at construction with a
        // NullPointerException naming the argument rather than later while an event is built.
        mConfig = Preconditions.checkNotNull(config, "config");
        mIdentity = Preconditions.checkNotNull(identity, "identity");
        mDeviceProperties = Preconditions.checkNotNull(deviceProperties, "deviceProperties");
        mVersionProperties = Preconditions.checkNotNull(versionProperties, "versionProperties");
        mConfigurationCache = Preconditions.checkNotNull(configurationCache, "configurationCache");
        mTerritoryConfig = Preconditions.checkNotNull(territoryConfig, "territoryConfig");
        mLocalization = Preconditions.checkNotNull(localization, "localization");
        mSystemLocaleTracker = Preconditions.checkNotNull(systemLocaleTracker, "systemLocalTracker");
        mNetworkConnectionManager = Preconditions.checkNotNull(networkConnectionManager, "networkConnectionManager");
        mSessionManager = Preconditions.checkNotNull(sessionManager, "sessionManager");
        mActiveActivities = Preconditions.checkNotNull(activeActivities, "activeActivities");
        mAssociateTagManager = Preconditions.checkNotNull(associateTagManager, "associateTagManager");
    }

    /**
     * Construct a new Insights Event Factory.
     */
    InsightsEventFactory() {
        // Fills every dependency from its process-wide singleton; the constructor above takes them
        // directly so other instances can be supplied.
        this(
                InsightsConfig.getInstance(),
                Identity.getInstance(),
                DeviceProperties.getInstance(),
                VersionProperties.getInstance(),
                ConfigurationCache.getInstance(),
                TerritoryConfig.getInstance(),
                Localization.getInstance(),
                SystemLocaleTracker.getInstance(),
                NetworkConnectionManager.getInstance(),
                CustomerSessionManager.getInstance(),
                ActiveActivities.getInstance(),
                AssociateTagManager.getInstance());
    }

    /**
     * Initialize the event factory.
     * @param applicationContext The {@link Context} for the application.
     */
    public void initialize(@Nonnull final Context applicationContext) {
        // The context is assigned between start (with a five second timeout) and complete, so it
        // is already set by the time the latch reports completion.
        mInitializationLatch.start(5, TimeUnit.SECONDS);
        mContext = Preconditions.checkNotNull(applicationContext, "context");
        mInitializationLatch.complete();
    }

    @Override
    @Nullable
    public Event createEvent(@Nonnull final EventData eventData) {
        // Batch data is matched on type alone and needs no known name; its device query parameters
        // are read fresh at each call.
        if (eventData.getType() == EventType.INSIGHTS_BATCH) {
            return new InsightsBatchedEventRequest(eventData, getQueryParams());
        } else if (InsightsEventType.fromString(eventData.getName()) != null && eventData.getType() == EventType.INSIGHTS) {
            return new InsightsLogEvent(eventData);
        }

        // Any other type or unresolvable name is logged and yields null, which signals that this
        // factory does not handle the data.
        DLog.warnf("InsightsEventFactory ignoring unknown event: %s - %s", eventData.getType(), eventData.getName());
        return null;
    }

    /**
     * Construct a new log event for submission to the Insights service.
     * @param logType The {@link InsightsEventType} of the event.
     * @param eventSubtype The type of log message that this event is associated with.
     * @param eventInfo The map of log event content to be included in the outbound message.
     * @param creationTime The epoch-time (same as returned by System.currentTimeMillis()) when the event was created.
     * @param tokenKey The {@link TokenKey} to attach to the event for authentication during event requests.
     * @return an {@link EventData} instance.
     */
    @Nonnull
    public EventData createLogEventData(@Nonnull final InsightsEventType logType,
                                        @Nonnull final String eventSubtype,
                                        @Nonnull final Map<String, Object> eventInfo,
                                        @Nonnegative final long creationTime,
                                        @Nullable final TokenKey tokenKey) {
        // Checked before any field is read, because addSharedFieldsToBody dereferences mContext
        // for the package and installer names.
        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(logType, "logType");
        Preconditions.checkNotNull(eventSubtype, "tag");
        Preconditions.checkNotNull(eventInfo, "eventInfo");
        Preconditions2.checkNonNegative(creationTime, "creationTime");

        // Guava's ImmutableMap builder fails at build() on duplicate keys and rejects null keys or
        // values. So logType.getBlockId() must differ from every other top-level key, and every
        // value put here must be non-null.
        final ImmutableMap.Builder<String, Object> eventData = ImmutableMap.builder();

        // For example, a PAGE_LOAD event with subtype "Home" yields eventType set to PAGE_LOAD's
        // name and eventSubtype "Home". The caller's map sits under PAGE_LOAD's block id, and
        // eventTimestamp holds the creation epoch milliseconds.
        eventData.put("eventType", logType.getName())
                .put("eventSubtype", eventSubtype)
                .put(logType.getBlockId(), eventInfo)
                .put("eventTimestamp", creationTime);

        // The builder is filled in place, so the returned reference is not needed here.
        addSharedFieldsToBody(eventData);
        // The event name repeats logType.getName() so createEvent can resolve it later; the
        // session id is always empty, the priority is Medium, and tokenKey may be null.
        return new BaseEventData(
                EventType.INSIGHTS, logType.getName(), NO_SESSION_ID, EventPriority.Medium, eventSubtype, JSONUtils.getMapAsJsonString(eventData.build()), tokenKey);
    }

    @Nonnull
    private Map<String, String> getQueryParams() {
        // All values are strings, so the integer screen widths go through String.valueOf; each
        // device getter must return non-null, or the builder throws.
        final ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
        builder.put("deviceId", mDeviceProperties.getDeviceId())
                .put("deviceTypeId", mDeviceProperties.getDeviceTypeId())
                .put("deviceName", mDeviceProperties.getDevice().name())
                .put("deviceModel", mDeviceProperties.getModel())
                .put("deviceManufacturer", mDeviceProperties.getManufacturer())
                .put("deviceOsVersion", mDeviceProperties.getOSVersion())
                .put("deviceLandscapeWidthDp", String.valueOf(mConfigurationCache.getLandscapeScreenWidthDp()))
                .put("devicePortraitWidthDp", String.valueOf(mConfigurationCache.getPortraitScreenWidthDp()));

        return builder.build();
    }

    @Nonnull
    private ImmutableMap.Builder<String, Object> addSharedFieldsToBody(
            @Nonnull final ImmutableMap.Builder<String, Object> eventDataMapBuilder) {
        final HouseholdInfo householdInfo = mIdentity.getHouseholdInfo();
        // An absent current user becomes null here, which selects the unauthenticated branch
        // below.
        final User currentUser = householdInfo.getCurrentUser().orNull();
        final ImmutableMap.Builder<String, Object> userBuilder = ImmutableMap.builder();
        // Country, marketplace and preferred-marketplace entries appear only when their Optionals
        // are present; absent ones leave no key at all.
        putIfPresent(userBuilder, "videoTerritoryOfRecord", householdInfo.getVideoCountryOfRecordString());
        putIfPresent(userBuilder, "currentCountry", householdInfo.getCurrentCountryString());
        putIfPresent(userBuilder, "avMarketplace", householdInfo.getAvMarketplace());
        putIfPresent(userBuilder, "pfm", householdInfo.getUsers().getExternalPreferredMarketplace());

        // A signed-in user adds their account id and role name; otherwise directedId is the
        // literal UNAUTHENTICATED and no userRole key is written.
        if (currentUser != null) {
            userBuilder.put("directedId", currentUser.getAccountId())
                    .put("userRole", currentUser.getRole().name());
        } else {
            userBuilder.put("directedId", "UNAUTHENTICATED");
        }
        eventDataMapBuilder.put("userData", userBuilder.build());

        final DetailedNetworkInfo dni = mNetworkConnectionManager.getNetworkInfo();
        final Activity lastResumedActivity = mActiveActivities.getLastResumedActivity();
        // The local class name of the last resumed activity, or absent when no activity has been
        // resumed.
        final Optional<String> currentActivity = lastResumedActivity != null ?
                Optional.of(lastResumedActivity.getLocalClassName()) :
                Optional.<String>absent();
        // Activity.getReferrer exists only from API 22 (LOLLIPOP_MR1), so older devices, no
        // resumed activity, or a null referrer all leave activityReferrer out of appState.
        final Optional<String> activityReferrer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 &&
                lastResumedActivity != null && lastResumedActivity.getReferrer() != null ?
                Optional.of(lastResumedActivity.getReferrer().toString()) :
                Optional.<String>absent();

        final ImmutableMap.Builder<String, Object> appStateBuilder = ImmutableMap.builder();
        // These entries are added unconditionally, so each getter here must return a non-null
        // value for build() to succeed.
        appStateBuilder.put("deviceOrientation", mConfigurationCache.getOrientationEnum().name())
                .put("networkType", dni.getNetworkType().name())
                .put("networkClass", dni.getMobileNetworkClass().getShortName())
                .put("networkState", dni.getNetworkState().name())
                .put("localizationType", mLocalization.getLocalizationType().name())
                .put("applicationLocale", mLocalization.getCurrentApplicationLocale())
                .put("osLocales", mSystemLocaleTracker.getDeviceOSLocaleList())
                .put("activeWeblabs", getActiveWeblabs());
        // The customer session id and both activity fields are optional and are omitted when
        // absent.
        putIfPresent(appStateBuilder, "customerSessionId", mSessionManager.getCurrentSessionUuid());
        putIfPresent(appStateBuilder, "currentActivity", currentActivity);
        putIfPresent(appStateBuilder, "activityReferrer", activityReferrer);
        eventDataMapBuilder.put("appState", appStateBuilder.build());

        // An available associate tag marks the install as a preload
        final boolean isPreload = mAssociateTagManager.getAssociateTag(AssociateTagRequestSource.INSIGHTS).isPresent();
        // May be null, for example when no installer is recorded, so it is wrapped with
        // Optional.fromNullable below and the key is skipped in that case.
        final String installerPackageName = AppVersionHelper.getInstallerPackageName(mContext);

        final ImmutableMap.Builder<String, Object> appMetadataBuilder = ImmutableMap.<String, Object>builder()
                .put("packageName", mContext.getPackageName())
                .put("versionName", mDeviceProperties.getATVClientVersion())
                .put("majorVersion", mVersionProperties.getVersionNumber())
                .put("affinityUrl", mTerritoryConfig.getAffinityUrl())
                .put("installationSource", mVersionProperties.get().name())
                .put("isPreload", isPreload);
        putIfPresent(appMetadataBuilder, "installerPackageName", Optional.fromNullable(installerPackageName));

        eventDataMapBuilder.put("appMetadata", appMetadataBuilder.build());
        // The same builder that was passed in, now holding userData, appState and appMetadata.
        return eventDataMapBuilder;
    }

    @Nonnull
    private Map<String, String> getActiveWeblabs() {
        // Collects only client SDK weblabs whose override is enabled and in use, mapping weblab
        // name to current treatment value. The map is empty when none qualify, and two weblabs
        // reporting the same name would make build() throw.
        final ImmutableMap.Builder<String, String> activeWeblabsBuilder = ImmutableMap.builder();
        for (final Map.Entry<String, MobileWeblab> weblab : ActiveWeblabs.getClientSdkWeblabs().entrySet()) {
            MobileWeblab mobileWeblab = weblab.getValue();
            if (mobileWeblab.isOverrideEnabledAndInUse()) {
                activeWeblabsBuilder.put(mobileWeblab.getName(), mobileWeblab.getCurrentTreatment().getValue());
            }
        }

        return activeWeblabsBuilder.build();
    }

    /**
     * Adds value.get() under key only when the Optional is present and otherwise leaves the
     * builder unchanged; InsightsEventReporter also uses it for the optional failure details in
     * error events.
     */
    static void putIfPresent(@Nonnull final ImmutableMap.Builder<String, Object> builder,
                             @Nonnull final String key,
                             @Nonnull final Optional<?> value) {
        if (value.isPresent()) {
            builder.put(key, value.get());
        }
    }
}
