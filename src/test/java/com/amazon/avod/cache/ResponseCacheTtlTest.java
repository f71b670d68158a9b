/*
 * Runs the profiles cache against a local mock server whose answer carries a 500 ms max age. The
 * first get fetches from the server, a second get within that age is answered with no request, and
 * a get made after sleeping past the age fetches again. Before each test, setUp starts the server,
 * points the service layer at it and initializes the network and cache components. The cache
 * component is reset first, so the cache is built fresh for each test.
 */
package com.amazon.avod.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.http.RequestPriority;
import com.amazon.avod.http.ServiceCallTest;
import com.amazon.avod.http.internal.TokenKey;
import com.amazon.avod.profile.cache.ProfilesCache;
import com.amazon.avod.profile.network.GetProfilesRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/** The profiles cache answers from memory within the response's time to live and fetches again after it. */
@RunWith(RobolectricTestRunner.class)
public class ResponseCacheTtlTest {
    private final MockWebServer mServer = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        mServer.start();
        ServiceCallTest.startServiceLayer(mServer);
        NetworkConnectionManager.getInstance().initialize(RuntimeEnvironment.getApplication());
        CacheComponent.resetInstance();
        CacheComponent.getInstance().initialize(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        mServer.shutdown();
    }

    @Test
    public void servesWithinTtlAndRefetchesAfterIt() throws Exception {
        // Lowers the body's max age from 60000 to 500 ms so the test can outlive it in under a
        // second; if the body lacks that exact text, replace changes nothing and the age stays at
        // a minute.
        final String body = ServiceCallTest.PROFILES_BODY.replace("\"maxAgeMillis\":60000", "\"maxAgeMillis\":500");
        mServer.enqueue(new MockResponse().setBody(body));
        // The second answer differs only in the name, but after expiry the test checks only that a
        // request arrives, not which name comes back.
        mServer.enqueue(new MockResponse().setBody(body.replace("\"Ann\"", "\"Bea\"")));
        final ProfilesCache cache = new ProfilesCache();
        final GetProfilesRequest request =
                new GetProfilesRequest(RequestPriority.CRITICAL, TokenKey.forAccount(ServiceCallTest.ACCOUNT));

        assertEquals("Ann", cache.get(request).getProfiles().get(0).getName());
        assertNotNull(mServer.takeRequest(10, TimeUnit.SECONDS));
        assertEquals("Ann", cache.get(request).getProfiles().get(0).getName());
        // No request reaches the server within 200 ms, so the second "Ann" came from memory.
        assertNull(mServer.takeRequest(200, TimeUnit.MILLISECONDS));

        // 600 ms clears the 500 ms age, whatever time has already passed since the fetch.
        Thread.sleep(600);
        cache.get(request);
        assertNotNull(mServer.takeRequest(10, TimeUnit.SECONDS));
    }
}
