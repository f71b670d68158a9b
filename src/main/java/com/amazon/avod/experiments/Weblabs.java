package com.amazon.avod.experiments;

import amazon.android.config.ServerConfigBase;

import com.amazon.atv.datacollection.Treatment;
import com.amazon.atv.datacollection.WeblabTreatmentRequest;
import com.amazon.atv.datacollection.WeblabTreatmentResponse;
import com.amazon.avod.ServiceClientSharedComponents;
import com.amazon.avod.cache.DataLoadException;
import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.http.ATVRequestBuilder;
import com.amazon.avod.http.JsonRequestBody;
import com.amazon.avod.http.Parser;
import com.amazon.avod.http.RequestBuildException;
import com.amazon.avod.http.RequestPriority;
import com.amazon.avod.http.ServiceClient;
import com.amazon.avod.http.internal.TokenKey;
import com.amazon.avod.identity.Identity;
import com.amazon.avod.identity.User;
import com.amazon.avod.json.JacksonCache;
import com.amazon.avod.json.JacksonJsonFactoryCache;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.util.DLog;
import com.amazon.bolthttp.Request;
import com.amazon.bolthttp.Response;
import com.fasterxml.jackson.core.JsonParser;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import okhttp3.Headers;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client for syncing weblabs.
 */
@Deprecated
class Weblabs {
    /** Keys used in serializing a {@link Weblab} to a {@link String} for storage */
    private static final String STATE_KEY = "state";
    /**
     * These keys form the stored format that fromJson reads back. Renaming them makes previously
     * stored entries unreadable.
     */
    private static final String TREATMENT_KEY = "treatment";
    private static final String LAST_UPDATED_KEY = "mtime";

    /** The execution path for weblab requests */
    private static final String PATH = "/cdp/usage/GetWeblabTreatment";

    private final NetworkConnectionManager mNetworkConnectionManager;
    private final ServiceClientSharedComponents mServiceClientSharedComponents;
    private final ServiceClient mServiceClient;
    private final Identity mIdentity;
    private final Clamps mClamps;
    private final Overrides mOverrides;
    private final WeblabRequestBuilder mRequestBuilder;

    /** Constructs a new instance */
    public Weblabs() {
        this(NetworkConnectionManager.getInstance(), ServiceClientSharedComponents.getInstance(),
                ServiceClient.getInstance(), Identity.getInstance(),
                new Clamps(), new Overrides(), new WeblabRequestBuilder(new WeblabResponseParser()));
    }

    Weblabs(@Nonnull final NetworkConnectionManager networkConnectionManager,
            @Nonnull final ServiceClientSharedComponents serviceClientSharedComponents,
            @Nonnull final ServiceClient serviceClient,
            @Nonnull final Identity identity,
            @Nonnull final Clamps clamps,
            @Nonnull final Overrides overrides,
            @Nonnull final WeblabRequestBuilder requestBuilder) {
        mNetworkConnectionManager = Preconditions.checkNotNull(networkConnectionManager,
                "networkConnectionManager");
        mServiceClientSharedComponents = Preconditions.checkNotNull(serviceClientSharedComponents,
                "serviceClientSharedComponents");
        mServiceClient = Preconditions.checkNotNull(serviceClient, "serviceClient");
        mIdentity = Preconditions.checkNotNull(identity, "identity");
        mClamps = Preconditions.checkNotNull(clamps, "clamps");
        mOverrides = Preconditions.checkNotNull(overrides, "overrides");
        mRequestBuilder = Preconditions.checkNotNull(requestBuilder, "requestBuilder");
    }

    /**
     * Gets a list of all of the weblabs and their treatments for the given experiment names. A
     * {@link Weblab} will only be returned for entries where a valid treatment is found. In any
     * other scenario, no treatment will be returned. This will throw an exception if it is unable
     * to sync the weblab data.
     *
     * @param weblabNames The list of names of the weblabs to check.
     * @return a ImmutableSet of weblabs for the given names
     * @throws DataLoadException when the weblab data cannot be synced
     */
    @Nonnull
    public ImmutableSet<Weblab> syncWeblabs(@Nonnull final Set<String> weblabNames)
            throws DataLoadException {
        Preconditions.checkNotNull(weblabNames, "weblabNames");

        // Empty input returns before overrides, the network or identity are touched.
        if (weblabNames.isEmpty()) {
            return ImmutableSet.of();
        }

        // exclude any overridden weblabs from requests to the CDP
        final ImmutableSet<Weblab> overriddenWeblabs = syncOverrides(weblabNames);
        // Overrides go in first, and the remaining names exclude them, so the network result can't
        // add a second entry for an overridden name.
        final ImmutableSet.Builder<Weblab> returnValueBuilder = ImmutableSet.<Weblab>builder()
                .addAll(overriddenWeblabs);
        final ImmutableSet<String> remainingWeblabNames =
                ImmutableSet.copyOf(Iterables.filter(weblabNames, new OverridesFilter(overriddenWeblabs)));
        // When every name is overridden no request is made, so this path works without a network
        // connection.
        if (remainingWeblabNames.isEmpty()) {
            return returnValueBuilder.build();
        }

        final ImmutableMap<String, String> weblabs;
        try {
            // Throwing here also drops the overrides collected above; the caller gets only the
            // exception.
            if (!mNetworkConnectionManager.hasDataConnection()) {
                DLog.warnf("Unable to sync running weblabs - no network");
                throw new DataLoadException("Unable to sync weblabs - no network");
            }

            // Both waits block the calling thread until the shared components and identity are
            // ready.
            mServiceClientSharedComponents.waitForInitializationUninterruptibly();
            mIdentity.waitOnInitializationUninterruptibly();
            final User primaryUser = mIdentity.getHouseholdInfo().getCurrentUser().orNull();
            // Stays null when no user is signed in, and the request is then sent without account
            // authentication.
            String accountId = null;
            if (primaryUser != null) {
                accountId = primaryUser.getAccountId();
            }
            Request<ImmutableMap<String, String>> request =
                    mRequestBuilder.newSyncRequest(remainingWeblabNames, accountId);
            final Response<ImmutableMap<String, String>> response = mServiceClient.executeSync(request);
            if (response.hasException()) {
                DLog.exceptionf(response.getException(), "Failed to sync running weblabs");
                throw new DataLoadException(response.getException());
            }
            weblabs = response.getValue();
        } catch (RequestBuildException e) {
            DLog.exceptionf(e, "Failed to create weblab request");
            throw new DataLoadException(e);
        }

        // One timestamp is shared by every weblab built from this response.
        final Optional<Long> now = Optional.of(System.currentTimeMillis());

        // Only names present in the response produce a Weblab, and requested names the service
        // omits are dropped without error. Names in the response are added whether or not they
        // were requested.
        for (Map.Entry<String, String> entry : weblabs.entrySet()) {
            returnValueBuilder.add(new Weblab(entry.getKey(), Experiment.State.RUNNING,
                    entry.getValue(), now));
        }

        return returnValueBuilder.build();
    }
    /**
     * Gets a list of clamped weblabs for the given experiment names.
     *
     * @param weblabNames The list of names of the weblabs to check.
     * @return a ImmutableSet of expired weblabs for the given names
     */
    @Nonnull
    public ImmutableSet<Weblab> syncClamps(@Nonnull final Set<String> weblabNames) {
        Preconditions.checkNotNull(weblabNames, "weblabNames");

        if (weblabNames.isEmpty()) {
            return ImmutableSet.<Weblab>of();
        }

        final ImmutableSet.Builder<Weblab> returnValueBuilder = ImmutableSet.builder();
        Optional<Long> now = Optional.of(System.currentTimeMillis());
        for (final String weblabName : weblabNames) {
            String treatment = mClamps.getClamp(weblabName);
            // A config value equal to UNCLAMPED, which is also the default, means not clamped. Any
            // other value pins the weblab as EXPIRED with that value as its treatment.
            if (!Clamps.UNCLAMPED.equals(treatment)) {
                returnValueBuilder.add(new Weblab(weblabName, Experiment.State.EXPIRED, treatment, now));
            }
        }

        return returnValueBuilder.build();
    }

    /**
     * Sync a weblab from the local overrides config for debugging.
     *
     * @param weblabNames The experiment name override list to check.
     * @return A ImmutableSet of weblabs for the given names
     */
    @Nonnull
    ImmutableSet<Weblab> syncOverrides(@Nonnull final Set<String> weblabNames) {
        final ImmutableSet.Builder<Weblab> returnValueBuilder = ImmutableSet.builder();
        final Optional<Long> now = Optional.of(System.currentTimeMillis());
        for (final String weblabName : weblabNames) {
            final Optional<String> treatment = mOverrides.getOverride(weblabName);
            if (treatment.isPresent()) {
                returnValueBuilder.add(new Weblab(weblabName, Experiment.State.RUNNING, treatment.get(), now));
            }
        }

        return returnValueBuilder.build();
    }

    /**
     * Deserializes a string from storage into a {@link Weblab}.
     *
     * @param name the name of the weblab being deserialized
     * @param data the serialized data
     * @return the deserialized weblab
     * @throws JSONException if the deserialization failed
     */
    @Nonnull
    static Weblab fromJson(@Nonnull final String name,
                           @Nonnull final String data) throws JSONException {
        final JSONObject obj = new JSONObject(data);
        // An unknown state name throws IllegalArgumentException from valueOf rather than
        // JSONException.
        final Experiment.State state = Experiment.State.valueOf(obj.getString(STATE_KEY));
        final String treatment = obj.getString(TREATMENT_KEY);
        // Presence of mtime must agree with the state; a mismatch makes the Weblab constructor
        // throw IllegalStateException.
        final Optional<Long> lastUpdateTime = obj.has(LAST_UPDATED_KEY)
                ? Optional.of(obj.getLong(LAST_UPDATED_KEY)) : Optional.<Long>absent();
        return new Weblab(name, state, treatment, lastUpdateTime);
    }

    /**
     * Converts a {@link Weblab} into a string for use in storage.
     *
     * @param weblab the weblab to serialize
     * @return weblab data serialized as a string
     */
    @Nonnull
    static String toJson(@Nonnull final Weblab weblab) {
        JSONObject obj = new JSONObject();
        try {
            obj.put(STATE_KEY, weblab.getState().name());
            obj.put(TREATMENT_KEY, weblab.getTreatment());
            // Omitting mtime for UNSYNCED keeps the stored form consistent with the constructor
            // check that fromJson runs.
            if (weblab.getState() != Experiment.State.UNSYNCED) {
                obj.put(LAST_UPDATED_KEY,
                        System.currentTimeMillis() - weblab.getTimeSinceSync(TimeUnit.MILLISECONDS));
            }
        } catch (final JSONException e) {
            // The keys are non-null constants, so put has nothing here to reject.
            throw new IllegalStateException("unreachable", e);
        }

        return obj.toString();
    }

    /** A predicate for filtering names of overridden weblabs */
    private static class OverridesFilter implements Predicate<String> {
        final ImmutableSet<Weblab> mOverrides;

        private OverridesFilter(@Nonnull final ImmutableSet<Weblab> overrides) {
            mOverrides = Preconditions.checkNotNull(overrides, "overrides");
        }

        @Override
        public boolean apply(final String input) {
            // Matches by name only, ignoring treatment and state, with a linear scan for each
            // input name.
            for (final Weblab weblab : mOverrides) {
                if (weblab.getName().equals(input)) {
                    return false;
                }
            }

            return true;
        }
    }

    /** Overrides for running weblabs, used for forcing treatments to experiments */
    static class Overrides extends ServerConfigBase {
        static final String DEFAULT_VALUE = "DEFAULT";

        /**
         * Gets the treatment override for the given weblab.
         *
         * @param weblabName the name of the weblab
         * @return the treatment override if specified
         */
        @Nonnull
        Optional<String> getOverride(@Nonnull final String weblabName) {
            Preconditions.checkNotNull(weblabName, "name");

            // Example: weblab "X" reads the config key "Weblab_override_X".
            final String treatment = newStringConfigValue(String.format("Weblab_override_%s",
                    weblabName), Overrides.DEFAULT_VALUE).getValue();
            // A stored value of "DEFAULT" means no override, so a treatment literally named
            // DEFAULT can't be forced this way.
            return Optional.fromNullable(DEFAULT_VALUE.equals(treatment) ? null : treatment);
        }
    }

    /** Clamps for weblabs, used for pinning experiments to a fixed treatment */
    static class Clamps extends ServerConfigBase {
        static final String UNCLAMPED = "UNCLAMPED";

        /**
         * Gets the clamped treatment for the given weblab.
         *
         * @param weblabName the name of the weblab
         * @return the treatment if clamped, or {@link Clamps#UNCLAMPED} if not clamped.
         */
        @Nonnull
        String getClamp(@Nonnull final String weblabName) {
            Preconditions.checkNotNull(weblabName, "name");

            // Example: weblab "X" reads the key "Weblab_clamp_X" and falls back to UNCLAMPED.
            return newStringConfigValue(String.format("Weblab_clamp_%s", weblabName),
                    UNCLAMPED).getValue();
        }
    }

    /** Class for parsing the weblabs response */
    static final class WeblabResponseParser implements Parser<ImmutableMap<String, String>> {
        /**
         * One parser instance is created with the class and shared by all parses.
         */
        private static final WeblabTreatmentResponse.Parser RAW_RESPONSE_PARSER =
                new WeblabTreatmentResponse.Parser(JacksonCache.OBJECT_MAPPER);

        @Override
        public ImmutableMap<String, String> parse(
                @Nonnull final Request<ImmutableMap<String, String>> request,
                @Nonnull final Headers headers,
                @Nonnull final byte[] body) throws Exception {
            TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, "WeblabClient:ParseResponse");
            try {
                JsonParser jp = JacksonJsonFactoryCache.JSON_FACTORY.createParser(body);
                jp.nextToken();  // advance to the START_OBJECT
                final WeblabTreatmentResponse response = RAW_RESPONSE_PARSER.parse(jp);

                final ImmutableMap.Builder<String, String> weblabs = ImmutableMap.builder();
                // A response with no treatment list yields an empty map rather than an error.
                for (final Treatment treatment : response.TreatmentList.or(ImmutableList.<Treatment>of())) {
                    // A treatment missing either name, or a weblab name repeated in the response,
                    // makes this throw. The whole parse then fails instead of returning a partial
                    // map.
                    weblabs.put(treatment.weblabName.get(), treatment.treatmentName.get());
                }

                final ImmutableMap<String, String> result = weblabs.build();
                DLog.logf("Fetched weblabs %s", result);
                return result;
            } finally {
                // Ended in finally so the trace closes even when parsing throws.
                Profiler.endTrace(traceKey);
            }
        }
    }

    /** Class for constructing the weblabs request */
    static class WeblabRequestBuilder {
        private final WeblabTreatmentRequest.Generator mGenerator;
        private final WeblabResponseParser mResponseParser;

        WeblabRequestBuilder(final WeblabResponseParser responseParser) {
            this.mResponseParser = Preconditions.checkNotNull(responseParser, "responseParser");
            this.mGenerator = new WeblabTreatmentRequest.Generator();
        }

        @Nonnull
        public Request<ImmutableMap<String, String>> newSyncRequest(
                @Nonnull final Collection<String> weblabNames,
                @Nullable final String accountId) throws RequestBuildException {
            final WeblabTreatmentRequest.Builder treatmentRequest = new WeblabTreatmentRequest.Builder();
            // Only the names passed in are requested, and in syncWeblabs these exclude the
            // overridden weblabs.
            treatmentRequest.WeblabList = ImmutableList.copyOf(weblabNames);
            JsonRequestBody body = new JsonRequestBody<>(mGenerator, JacksonJsonFactoryCache.JSON_FACTORY,
                    treatmentRequest.build());

            final Request<ImmutableMap<String, String>> request = ATVRequestBuilder.newBuilder()
                    .setHttpMethod(Request.HttpMethod.POST)
                    .setUrlPath(PATH)
                    .setBody(body)
                    .setResponseParser(mResponseParser)
                    .setAuthentication(accountId == null ? null : TokenKey.forAccount(accountId))
                    .setRequestPriority(RequestPriority.CRITICAL)
                    .build();
            return request;
        }
    }
}
