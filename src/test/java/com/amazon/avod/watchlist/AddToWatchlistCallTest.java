/*
 * Runs the add-to-watchlist client against a local MockWebServer and checks both ends of the call.
 * On one side is the message posted to the caller's main-looper handler, with the status code in
 * what and the parsed WatchlistsResponse in obj. On the other is the request the server recorded:
 * its path and its titleId and version query parameters. The server is started before each test
 * and shut down after it.
 */
package com.amazon.avod.watchlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.amazon.avod.http.ServiceCallTest;
import com.amazon.avod.util.ServiceResponseStatus;
import com.amazon.avod.watchlist.service.AddToWatchlistServiceClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Adding a title to the watchlist against a local server: the call runs on its background thread
 * and the caller's handler gets the parsed lists with the success status.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AddToWatchlistCallTest {
    private final MockWebServer mServer = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        mServer.start();
        // The later takeRequest on this server shows that the client's call is routed here once
        // the service layer has been started with it.
        ServiceCallTest.startServiceLayer(mServer);
    }

    @After
    public void tearDown() throws Exception {
        mServer.shutdown();
    }

    @Test
    public void handlerGetsTheParsedListsOnSuccess() throws Exception {
        // Only one response is queued, for the one request the test reads back. Its message.body
        // carries the answer text and a single list.
        mServer.enqueue(new MockResponse().setBody("{\"message\":{\"statusCode\":\"SUCCESS\",\"body\":"
                + "{\"message\":\"added\",\"numListsInResponse\":1,\"listInfo\":[{\"listId\":\"wl1\",\"listName\":\"Watchlist\"}]}}}"));
        final AtomicReference<Message> result = new AtomicReference<>();
        final Handler handler = new Handler(Looper.getMainLooper(), message -> {
            // Message.obtain(message) takes a copy, because the looper recycles the original
            // message once the callback returns.
            result.set(Message.obtain(message));
            return true;
        });

        new AddToWatchlistServiceClient().addTitleToWatchlist(handler, "amzn1.dv.gti.1");
        // Polls up to 200 times at 50 ms, about 10 seconds in all. Each pass idles the main looper
        // so that a message posted from the background thread is delivered to the handler.
        for (int i = 0; i < 200 && result.get() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertNotNull(result.get());
        assertEquals(ServiceResponseStatus.SUCCESS.getCode(), result.get().what);
        final WatchlistsResponse response = (WatchlistsResponse) result.get().obj;
        assertEquals("added", response.getMessage());
        assertEquals(1, response.getLists().size());
        // takeRequest waits up to 10 seconds and returns null on timeout, in which case the next
        // line cannot build the URI.
        final RecordedRequest request = mServer.takeRequest(10, TimeUnit.SECONDS);
        final Uri uri = Uri.parse(request.getRequestUrl().toString());
        assertEquals("/cdp/discovery/AddTitleToList", uri.getPath());
        assertEquals("amzn1.dv.gti.1", uri.getQueryParameter("titleId"));
        assertEquals("2", uri.getQueryParameter("version"));
    }
}
