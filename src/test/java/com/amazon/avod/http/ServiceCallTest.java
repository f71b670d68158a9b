/*
 * Starts the service layer much as the app would, then runs the profiles call against a local
 * MockWebServer. startServiceLayer resets and initializes, in order: the config registry, debug
 * configuration, the endpoint override, sign-in initialization, metrics, a registered account, the
 * session manager, ServiceClient and its shared components. WeblabTreatmentCallTest also calls it,
 * so it is static and public. The test queues PROFILES_BODY, fetches profiles through
 * ProfilesCacheNetworkRetriever, and checks both the parsed result and the request's path, query
 * parameters and headers. The three nested classes stand in for the identity, device and
 * localization given to the shared components, and their fixed values are what the asserts expect.
 */
package com.amazon.avod.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;
import android.os.Bundle;

import amazon.android.config.ConfigRegistry;

import com.amazon.avod.ServiceClientSharedComponents;
import com.amazon.avod.cache.PrioritizedRequest;
import com.amazon.avod.config.HttpClientConfig;
import com.amazon.avod.core.Framework;
import com.amazon.avod.http.internal.BearerTokenCache;
import com.amazon.avod.http.internal.TokenCache;
import com.amazon.avod.http.internal.TokenKey;
import com.amazon.avod.identity.AVODMAPInit;
import com.amazon.avod.identity.AVODMAPPreinitialization;
import com.amazon.avod.identity.AndroidIdentity;
import com.amazon.avod.identity.HouseholdInfo;
import com.amazon.avod.identity.IdentityChangeBroadcaster;
import com.amazon.avod.identity.SignedInTestIdentity;
import com.amazon.avod.locale.AndroidLocalization;
import com.amazon.avod.locale.internal.ActiveActivities;
import com.amazon.avod.perf.MetricsDebugger;
import com.amazon.avod.playback.capability.DeviceIdentity;
import com.amazon.avod.profile.cache.ProfilesCacheNetworkRetriever;
import com.amazon.avod.profile.model.GetProfilesResponse;
import com.amazon.avod.profile.network.GetProfilesRequest;
import com.amazon.avod.session.SessionManager;
import com.amazon.avod.session.SessionRetrieverType;
import com.amazon.identity.auth.device.api.MAPAccountManager;
import com.amazon.identity.auth.device.api.RegistrationType;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * A service call built by ATVRequestBuilder and run by ServiceClient, against a local server: the
 * profiles call of the profiles cache.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceCallTest {
    /**
     * The account id registered with the account manager; WeblabTreatmentCallTest also passes it
     * to its request.
     */
    public static final String ACCOUNT = "amzn1.account.TESTACCOUNT";
    /**
     * One adult profile, "Ann", with canCreateProfileHint true, which the test asserts after
     * parsing.
     */
    public static final String PROFILES_BODY = "{\"profiles\":[{\"profileId\":\"p1\",\"name\":\"Ann\","
            + "\"profileAgeGroup\":\"ADULT\",\"isDefaultProfile\":true,\"avatar\":{\"avatarId\":\"a1\","
            + "\"avatarUrls\":{\"round\":\"r.png\",\"square\":\"s.png\"}}}],\"canCreateProfileHint\":true,\"showFreeTimeIngress\":false,"
            + "\"ttlExpiryEvent\":{\"maxAgeMillis\":60000,\"updatePolicy\":\"StaleWhileRefresh\"}}";

    /**
     * Static, so the pre-initialization dependencies are set at most once across all calls of
     * startServiceLayer in this class loader, unlike the singletons below, which are reset on
     * every call.
     */
    private static boolean sMapPreinitialized;
    private final MockWebServer mServer = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        mServer.start();
        startServiceLayer(mServer);
    }

    @After
    public void tearDown() throws Exception {
        mServer.shutdown();
    }

    /** What the app's start does for the service layer, with a signed-in account and the base URL on the local server. */
    public static void startServiceLayer(final MockWebServer server) {
        final Application app = RuntimeEnvironment.getApplication();
        ConfigRegistry.resetInstance();
        ConfigRegistry.getInstance().initialize(app);
        Framework.enableDebugConfiguration();
        // server.url("/") is the root URL of the local server, so every service call built
        // afterwards goes to it.
        HttpClientConfig.getInstance().setServiceEndpointUrlOverride(server.url("/").toString());
        if (!sMapPreinitialized) {
            // The app registers its sign-in pre-initialization here; this host has none to run.
            AVODMAPPreinitialization.getInstance().setInitializationDependencies(() -> { });
            sMapPreinitialized = true;
        }
        // Reset before its dependencies are set, so each call starts from a fresh instance.
        AVODMAPInit.resetInstance();
        AVODMAPInit.getInstance().setInitializationDependencies(app);
        MetricsDebugger.resetInstance();
        MetricsDebugger.getInstance().initialize(false);
        final Bundle registration = new Bundle();
        registration.putString("com.amazon.dcp.sso.property.account.acctId", ACCOUNT);
        // Puts the account into the account manager under its acctId property, so the device
        // counts as signed in.
        new MAPAccountManager(app).registerAccount(RegistrationType.WITH_LOGIN_CREDENTIALS, registration, null);

        SessionManager.resetInstance();
        SessionManager.getInstance().overrideDefaultRetrieverType(SessionRetrieverType.DCM);
        SessionManager.getInstance().initialize(app);
        // Fetches a session id up front; the test expects it to be non-null and sent as the
        // x-atv-session-id header.
        SessionManager.getInstance().retrieveSessionId();

        ServiceClient.resetInstance();
        ServiceClient.getInstance().initialize(app);
        ServiceClientSharedComponents.resetInstance();
        // The FixedLocalization of Locale.FRANCE yields the "fr_FR" uxLocale, and TestDevice
        // yields the device id and device type parameters.
        ServiceClientSharedComponents.getInstance().initializeServiceClient(new SignedInIdentity(new BearerTokenCache(app)),
                new TestDevice(), SessionManager.getInstance(), new FixedLocalization(Locale.FRANCE), null);
    }

    @Test
    public void profilesCallCarriesDeviceLocaleAndSessionAndParsesTheResponse() throws Exception {
        // One queued response, consumed by the single profiles request.
        mServer.enqueue(new MockResponse().setBody(PROFILES_BODY));

        // Optional.absent() is passed as the second argument.
        final GetProfilesResponse response = new ProfilesCacheNetworkRetriever().get(
                new GetProfilesRequest(RequestPriority.CRITICAL, TokenKey.forAccount(ACCOUNT)),
                Optional.absent());

        assertEquals("Ann", response.getProfiles().get(0).getName());
        assertTrue(response.getCanCreateProfileHint());
        final RecordedRequest recorded = mServer.takeRequest(10, TimeUnit.SECONDS);
        // Parsed with Uri so query parameters can be read by name.
        final Uri uri = Uri.parse(recorded.getRequestUrl().toString());
        assertEquals("/cdp/getDataByTransform/v1/profile/listPrimeVideoProfiles/v1.js", uri.getPath());
        assertEquals("TESTDTID", uri.getQueryParameter("deviceTypeID"));
        assertEquals("device-1", uri.getQueryParameter("deviceID"));
        assertEquals("fr_FR", uri.getQueryParameter("uxLocale"));
        assertNotNull(SessionManager.getInstance().getSessionId());
        assertEquals(SessionManager.getInstance().getSessionId(), recorded.getHeader("x-atv-session-id"));
        // The token comes from the BearerTokenCache that SignedInIdentity returns.
        assertTrue(recorded.getHeader("Authorization").startsWith("Bearer "));
    }

    /** The identity of a device with one signed-in account. */
    public static final class SignedInIdentity implements AndroidIdentity {
        private final TokenCache mTokenCache;

        public SignedInIdentity(final TokenCache tokenCache) {
            mTokenCache = tokenCache;
        }

        @Override public void waitOnInitializationUninterruptibly() { }
        @Override public boolean isInitialized() { return true; }
        @Override public TokenCache getBearerTokenCache() { return mTokenCache; }
        @Override public HouseholdInfo getHouseholdInfo() { return SignedInTestIdentity.signedInHousehold(); }
        /**
         * Throws if asked for its broadcaster.
         */
        @Override public IdentityChangeBroadcaster getIdentityChangeBroadcaster() { throw new UnsupportedOperationException(); }
    }

    /**
     * Fixed device values. The request is expected to carry "device-1" and "TESTDTID" as deviceID
     * and deviceTypeID.
     */
    static final class TestDevice implements DeviceIdentity {
        @Override public void waitOnInitialized() { }
        @Override public boolean isInitialized() { return true; }
        @Override public String getDeviceId() { return "device-1"; }
        @Override public String getDeviceTypeId() { return "TESTDTID"; }
        @Override public boolean isKidsEditionDevice() { return false; }
        @Override public String getATVClientVersion() { return "1.0"; }
        @Override public String getAppPackageName() { return "com.example.app"; }
        @Override public int getAppVersion() { return 1; }
        @Override public int getAppMajorVersion() { return 1; }
        @Override public String getScreenWidthBucket() { return "600"; }
        @Override public String getScreenDensityBucket() { return "xhdpi"; }
        @Override public boolean isCompressedTextureSupported() { return false; }
        @Override public boolean isThirdParty() { return true; }
        @Override public boolean isPositanoClient() { return false; }
    }

    /**
     * Reports the one given locale as the app locale, the OS locale and the only supported locale;
     * initialize does nothing.
     */
    static final class FixedLocalization implements AndroidLocalization {
        private final Locale mLocale;

        FixedLocalization(final Locale locale) {
            mLocale = locale;
        }

        @Override
        public void initialize(final Application application, final ActiveActivities activeActivities,
                final LocaleListProvider localeListProvider) { }
        @Override public Locale getCurrentApplicationLocale() { return mLocale; }
        @Override public Locale getDeviceOSLocale() { return mLocale; }
        @Override public ImmutableSet<Locale> getSupportedLocales() { return ImmutableSet.of(mLocale); }
    }
}
