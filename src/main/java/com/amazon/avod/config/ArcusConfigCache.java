/*
 * Caches a launch screens model that is fetched through the AWS mobile remote configuration
 * manager. It is keyed by a request built from the household's video region and a configured app
 * id. onMakeRequest builds the request. The network retriever syncs the remote configuration,
 * blocks until the sync callback fires, and parses the resulting JSON into the model. The disk
 * retriever parses whatever configuration the manager already holds. The staleness factory sets a
 * refresh interval taken from the config singleton and registers update policies for country,
 * marketplace, new-user and forced-sync triggers.
 */
package com.amazon.avod.config;

import android.content.Context;
import android.os.Build;

import com.amazon.avod.cache.CacheSpec;
import com.amazon.avod.cache.CacheStalenessPolicy;
import com.amazon.avod.cache.CacheUpdatePolicy;
import com.amazon.avod.cache.DataLoadException;
import com.amazon.avod.cache.DiskRetriever;
import com.amazon.avod.cache.FeatureLastAccessedCache;
import com.amazon.avod.cache.NetworkRetriever;
import com.amazon.avod.cache.PrioritizedRequest;
import com.amazon.avod.cache.SerializedModelDiskRetriever;
import com.amazon.avod.cache.TriggerableExpiryEvent;
import com.amazon.avod.http.RequestBuildException;
import com.amazon.avod.http.RequestPriority;
import com.amazon.avod.identity.HouseholdInfo;
import com.amazon.avod.identity.VideoRegion;
import com.amazon.avod.launchscreens.LaunchScreensModel;
import com.amazon.avod.launchscreens.LaunchScreensParser;
import com.amazon.avod.util.CallbackParser;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.bolthttp.BoltException;
import com.amazonaws.mobileconnectors.remoteconfiguration.Attributes;
import com.amazonaws.mobileconnectors.remoteconfiguration.Configuration;
import com.amazonaws.mobileconnectors.remoteconfiguration.ConfigurationSyncCallback;
import com.amazonaws.mobileconnectors.remoteconfiguration.RemoteConfigurationManager;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.util.concurrent.SettableFuture;

import java.io.File;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.json.JSONException;
import org.json.JSONObject;

public class ArcusConfigCache extends FeatureLastAccessedCache<ArcusConfigCache.ArcusRequest, LaunchScreensModel> {

    /**
     * Also used as the prefix of every ArcusRequest name, so cache log lines and request names
     * share the same tag.
     */
    private static final String CACHE_LOG_TEXT = "ArcusConfig";

    /**
     * Read on each onMakeRequest call, so a changed app id shows up in new requests.
     */
    private final RemoteConfigurationManagerConfig mConfig;

    public ArcusConfigCache(@Nonnull final Context context) {
        this(context, RemoteConfigurationManagerConfig.getInstance());
    }

    /**
     * Lets a caller inject the config. The disk retriever is bound to the app id read here, once,
     * with null turned into an empty string, so it does not follow later changes to that id.
     */
    ArcusConfigCache(@Nonnull final Context context, @Nonnull final RemoteConfigurationManagerConfig config)  {
        super(CacheSpec.<ArcusRequest, LaunchScreensModel>builder()
                .withNetworkRetriever(new ArcusConfigRetriever(context))
                .withStalenessPolicyFactory(new ArcusConfigCacheStalenessPolicyFactory())
                .withDiskRetriever(new SerializedModelDiskRetriever<>(
                        new ArcusDiskRetriever(context, Strings.nullToEmpty(config.getArcusConfigId()))
                ))
                .withLogText(CACHE_LOG_TEXT)
                .build()
        );
        mConfig = Preconditions.checkNotNull(config, "config");
    }

    /**
     * Builds the cache key. Example: country of record "" with current country "DE" gives ("DE",
     * id), while "US" gives ("US", id). A missing region, a null or empty id, or two empty
     * countries give ("", "").
     */
    @Override
    @Nonnull
    protected ArcusRequest onMakeRequest(@Nonnull final HouseholdInfo householdInfo) {
        final VideoRegion videoRegion = householdInfo.getVideoRegion().orNull();
        final String arcusId = mConfig.getArcusConfigId();

        // Without a region there are no countries to read, and without an id there is no remote
        // app to sync, so either case marks the request invalid.
        boolean invalidRequest = videoRegion == null || Strings.isNullOrEmpty(arcusId);
        String videoCountryOfRecord = null;
        if (!invalidRequest) {
            videoCountryOfRecord = Strings.emptyToNull(videoRegion.getVideoCountryOfRecordString());
            final String currentCountry = videoRegion.getCurrentCountry();
            // Falls back to the current country only when the country of record is null or empty.
            // emptyToNull turns an empty current country into null, which the next check treats as
            // invalid.
            videoCountryOfRecord = !Strings.isNullOrEmpty(videoCountryOfRecord)
                    ? videoCountryOfRecord : Strings.emptyToNull(currentCountry);

            if (videoCountryOfRecord == null) {
                invalidRequest = true;
            }
        }

        // Invalid requests use empty strings instead of null because the constructor rejects
        // nulls. ArcusConfigRetriever.get then refuses these requests with a
        // RequestBuildException.
        return invalidRequest ? new ArcusRequest("", "") : new ArcusRequest(videoCountryOfRecord, arcusId);
    }

    /**
     * Carries the country and app id. Both are non-null, and both are empty for an invalid
     * request.
     */
    public static final class ArcusRequest extends PrioritizedRequest {

        private static final String REQUEST_NAME_PREFIX = CACHE_LOG_TEXT;
        private final String mCountryCode;
        private final String mArcusId;

        ArcusRequest(@Nonnull final String countryCode, @Nonnull final String arcusId) {
            // The priority is fixed to CRITICAL for every instance, whatever the caller wants.
            super(RequestPriority.CRITICAL, null);
            mCountryCode = Preconditions.checkNotNull(countryCode, "countryCode");
            mArcusId = Preconditions.checkNotNull(arcusId, "arcusId");
        }

        @Nonnull
        public String getCountryCode() {
            return mCountryCode;
        }

        @Nonnull
        public String getArcusId() {
            return mArcusId;
        }

        @Override
        @Nonnull
        public String getRequestName() {
            // Example: country "US" with id "abc" gives "ArcusConfig:US:abc", and an invalid
            // request gives "ArcusConfig::".
            return REQUEST_NAME_PREFIX + ":" + mCountryCode + ":" + mArcusId;
        }

        @Override
        @Nonnull
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("countryCode", mCountryCode)
                    .add("arcusId", mArcusId)
                    .toString();
        }

        @Nonnull
        @Override
        public PrioritizedRequest recreateWithPriority(@Nonnull final RequestPriority newPriority) {
            // Ignores newPriority. The copy is still CRITICAL because the constructor always sets
            // that priority.
            return new ArcusRequest(mCountryCode, mArcusId);
        }
    }

    private static class ArcusConfigCacheStalenessPolicyFactory
            implements CacheStalenessPolicy.Factory<ArcusRequest, LaunchScreensModel> {

        @Override
        @Nonnull
        public CacheStalenessPolicy create(@Nonnull final ArcusRequest requestParameters,
                                           @Nonnull final LaunchScreensModel model) {
            // The TTL is read from the config singleton on every create call, not from mConfig,
            // and converted from minutes to milliseconds. For example, 60 minutes becomes
            // 3,600,000 ms.
            return CacheStalenessPolicy.builder()
                    .withTTL(TimeUnit.MINUTES.toMillis(
                            RemoteConfigurationManagerConfig.getInstance().getArcusRefreshTimeInMinutes()),
                            CacheUpdatePolicy.StaleWhileRefresh)
                    .withTrigger(TriggerableExpiryEvent.CURRENT_COUNTRY_CHANGED,
                            CacheUpdatePolicy.NeverStale)
                    .withTrigger(TriggerableExpiryEvent.VIDEO_COUNTRY_OF_RECORD_CHANGED,
                            CacheUpdatePolicy.NeverStale)
                    .withTrigger(TriggerableExpiryEvent.AV_MARKETPLACE_CHANGED,
                            CacheUpdatePolicy.NeverStale)
                    .withTrigger(TriggerableExpiryEvent.NEW_USER_ACQUIRED,
                            CacheUpdatePolicy.NeverStale)
                    .withTrigger(TriggerableExpiryEvent.FORCE_SYNC,
                            CacheUpdatePolicy.StaleWhileRefresh)
                    .build();
        }
    }

    /**
     * Turns the manager's asynchronous sync callbacks into a future. Whichever of the four
     * callbacks fires first completes it, and a SettableFuture ignores any later set. Each
     * instance serves one sync only.
     */
    private static class ArcusSyncCallback implements ConfigurationSyncCallback {
        private final SettableFuture<Configuration> mResult = SettableFuture.create();

        @Override
        public void onConfigurationModified(final Configuration configuration) {
            mResult.set(configuration);
        }

        @Override
        public void onConfigurationUnmodified(final Configuration configuration) {
            mResult.set(configuration);
        }

        @Override
        public void onThrottle(final long throttleDelay) {
            // A throttled sync fails the future, so getResult throws an ExecutionException that
            // wraps this DataLoadException.
            mResult.setException(new DataLoadException("RemoteConfigurationManager is throttling requests"));
        }

        @Override
        public void onFailure(final Exception exception) {
            mResult.setException(exception);
        }

        @Nonnull
        public JSONObject getResult() throws ExecutionException, InterruptedException {
            // Blocks the calling thread with no timeout until one of the callbacks completes the
            // future.
            return mResult.get().getAsJsonObject();
        }
    }

    /**
     * Retrieves the launch screens configuration from Arcus over the network.
     */
    private static class ArcusConfigRetriever extends NetworkRetriever<ArcusRequest, LaunchScreensModel> {

        /**
         * These attribute keys are sent with the sync, carrying the device's Android SDK level and
         * the request country.
         */
        private static final String BUILD_VERSION_ATTRIBUTE_KEY = "launch_screens_build_version";
        private static final String VCR_ATTRIBUTE_KEY = "launch_screens_vcr";
        private final Context mContext;

        /**
         * Creates an instance of {@link ArcusConfigRetriever}
         *
         * @param context The application or activity context
         */
        public ArcusConfigRetriever(@Nonnull final Context context) {
            mContext = Preconditions.checkNotNull(context, "context");
        }

        @Override
        public LaunchScreensModel get(@Nonnull final ArcusRequest requestParameters,
                                      @Nonnull final Optional<CallbackParser.Callback<LaunchScreensModel>> parseCallback)
                throws BoltException, RequestBuildException {
            DLog.logf("Arcus: retrieving data for %s", requestParameters);

            // Rejects the empty-string requests that onMakeRequest produces when the region,
            // country or id is missing, before any manager is created.
            if (requestParameters.getArcusId().isEmpty() || requestParameters.getCountryCode().isEmpty()) {
                final String message = String.format(
                        "videoRegion=%s and arcusId=%s , returning empty JSONObject",
                        requestParameters.getCountryCode(),
                        requestParameters.getArcusId());
                DLog.errorf(message);
                throw new RequestBuildException(message);
            }

            // createOrGet returns the manager for this app id, creating it if needed.
            final RemoteConfigurationManager remoteConfigurationManager =
                    RemoteConfigurationManager.forAppId(mContext, requestParameters.getArcusId())
                    .createOrGet();
            final Attributes attributes = remoteConfigurationManager.openAttributes();

            // The attributes are set before sync is called, so they accompany this sync.
            attributes.addAttribute(VCR_ATTRIBUTE_KEY, requestParameters.getCountryCode());
            attributes.addAttribute(BUILD_VERSION_ATTRIBUTE_KEY, Build.VERSION.SDK_INT);

            // A new callback for each get call, because a completed SettableFuture cannot be
            // reset.
            ArcusSyncCallback callback = new ArcusSyncCallback();
            remoteConfigurationManager.sync(callback);
            try {
                JSONObject arcusConfig = callback.getResult();
                final LaunchScreensModel model = new LaunchScreensParser().parseLaunchScreensData(arcusConfig);
                if (parseCallback.isPresent()) {
                    // No raw bytes are available from the manager, so the parse callback receives
                    // an empty array along with the model.
                    parseCallback.get().onParse(new byte[0], model);
                }
                return model;
            } catch (ExecutionException | InterruptedException | JsonContractException | JSONException e) {
                throw new RequestBuildException(e);
            }
        }
    }

    /**
     * Ignores the cache file it is given and reads the manager's stored configuration for the app
     * id fixed at construction.
     */
    private static class ArcusDiskRetriever implements DiskRetriever<LaunchScreensModel> {

        private final Context mContext;
        private final String mArcusId;

        /**
         * Creates an instance of {@link ArcusDiskRetriever}
         *
         * @param context The application context
         * @param arcusId The Arcus app id to read the configuration for
         */
        public ArcusDiskRetriever(@Nonnull final Context context, @Nonnull final String arcusId) {
            mContext = Preconditions.checkNotNull(context, "context");
            mArcusId = Preconditions.checkNotNull(arcusId, "arcusId");
        }

        /**
         * Calls openConfiguration without syncing, so it returns what the manager currently holds,
         * which is then parsed the same way as a network result.
         */
        @Nonnull
        @Override
        public LaunchScreensModel get(@Nonnull final File file) throws Exception {
            final RemoteConfigurationManager remoteConfigurationManager =
                    RemoteConfigurationManager.forAppId(mContext,
                                                        mArcusId)
                            .createOrGet();
            final Configuration config = remoteConfigurationManager.openConfiguration();
            final JSONObject launchScreensRawJSON = config.getAsJsonObject();
            return new LaunchScreensParser().parseLaunchScreensData(launchScreensRawJSON);
        }
    }
}
