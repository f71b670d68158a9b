/*
 * Calls the playback-resources service against a local mock server and checks both sides of the
 * exchange. The one queued answer carries a not-owned rights error. The wrapper turns that error
 * into an ownership exception and leaves no resources present. The recorded request then shows the
 * path and the query parameters built from the call's arguments.
 */
package com.amazon.avod.prs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;

import com.amazon.atvplaybackdevice.types.ConsumptionType;
import com.amazon.atvplaybackdevice.types.Resource;
import com.amazon.atvplaybackdevice.types.ResourceUsage;
import com.amazon.atvplaybackdevice.types.VideoMaterialType;
import com.amazon.atvplaybackresource.PRSOwnershipException;
import com.amazon.avod.http.ServiceCallTest;
import com.amazon.avod.playbackresource.PlaybackResourcesWrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.EnumSet;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The playback-resources call against a local server: its request names the title and the wanted
 * resources, and a rights error in the answer is parsed into the wrapper's error.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlaybackResourcesCallTest {
    private final MockWebServer mServer = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        mServer.start();
        // Hands the server to the service layer only after start, so the server already has its
        // address.
        ServiceCallTest.startServiceLayer(mServer);
    }

    @After
    public void tearDown() throws Exception {
        // Shutting down after each test frees the server's port.
        mServer.shutdown();
    }

    @Test
    public void requestNamesTheTitleAndARightsErrorIsParsed() throws Exception {
        mServer.enqueue(new MockResponse().setBody(
                "{\"error\":{\"errorCode\":\"PRS.NoRights.NotOwned\",\"message\":\"not owned\"}}"));

        final PlaybackResourcesWrapper wrapper = new GetPlaybackResourcesFromNetwork().get("amzn1.dv.gti.1",
                VideoMaterialType.Feature, ConsumptionType.Streaming, ResourceUsage.ImmediateConsumption,
                EnumSet.of(Resource.AudioVideoUrls, Resource.CatalogMetadata), null);

        assertFalse(wrapper.getPlaybackResources().isPresent());
        assertTrue(wrapper.getError().get() instanceof PRSOwnershipException);
        // Waits up to 10 seconds; if no request was sent, this returns null and the next line
        // fails.
        final RecordedRequest recorded = mServer.takeRequest(10, TimeUnit.SECONDS);
        final Uri uri = Uri.parse(recorded.getRequestUrl().toString());
        assertEquals("/cdp/catalog/GetPlaybackResources", uri.getPath());
        assertEquals("amzn1.dv.gti.1", uri.getQueryParameter("titleId"));
        // The EnumSet hands over its resources in declaration order, and they are joined by commas
        // with no spaces.
        assertEquals("AudioVideoUrls,CatalogMetadata", uri.getQueryParameter("desiredResources"));
        assertEquals("Feature", uri.getQueryParameter("videoMaterialType"));
    }
}
