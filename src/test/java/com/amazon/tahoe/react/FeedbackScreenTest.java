/*
 * Checks the feedback screen through the shared screen helpers and, separately, the log upload.
 * Opening "Feedback" as a signed-in user yields a FeedbackWebViewActivity, whose title and loaded
 * survey address are asserted. Calling Pfm.update before opening changes the host that the same
 * workflow path is loaded from. The upload test builds a DetUploader directly and captures its
 * single POST on a local MockWebServer.
 */
package com.amazon.tahoe.react;

import android.widget.TextView;

import com.amazon.tahoe.react.feedback.DetUploader;
import com.amazon.tahoe.react.feedback.FeedbackWebViewActivity;
import com.amazon.tahoe.react.utils.Device;
import com.amazon.tahoe.react.utils.FileReader;
import com.amazon.tahoe.react.utils.Pfm;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static com.amazon.tahoe.react.ScreenTestSupport.app;
import static com.amazon.tahoe.react.ScreenTestSupport.open;
import static com.amazon.tahoe.react.ScreenTestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The feedback survey screen, and the log upload it makes from the thank-you page. */
@RunWith(StartTestSupport.Runner.class)
public class FeedbackScreenTest {

    @Test
    public void feedbackOpensTheSurveyPage() {
        signIn();
        FeedbackWebViewActivity screen = open("Feedback", null, FeedbackWebViewActivity.class);

        assertEquals(screen.getString(R.string.feedback_title),
                ((TextView) screen.findViewById(R.id.webview_title)).getText().toString());
        // Only the path suffix is checked here, so the default marketplace's host is left open;
        // the UK test pins the full address.
        assertTrue(WebPagesScreenTest.lastLoaded(screen.findViewById(R.id.webView)).endsWith("/csad/workflow/99daf46e"));
    }

    @Test
    public void feedbackOpensTheUkSurveyPageOnTheUkMarketplace() {
        signIn();
        // The marketplace is switched before open(), so the address asserted below is the one the
        // screen loads for it.
        Pfm.update(Pfm.UK.getId());
        FeedbackWebViewActivity screen = open("Feedback", null, FeedbackWebViewActivity.class);

        assertEquals("https://digprjsurvey.amazon.co.uk/csad/workflow/99daf46e",
                WebPagesScreenTest.lastLoaded(screen.findViewById(R.id.webView)));
    }

    @Test
    public void detUploaderPostsTheLogAsAnMfbsReport() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            // One 200 response is queued for the single upload, and takeRequest below waits up to
            // 10 seconds for it.
            server.enqueue(new MockResponse().setResponseCode(200));
            server.start();
            // The uploader's own setting is its HTTP client: this one sends its calls to the local server.
            HttpUrl local = server.url("/");
            // Every outgoing URL is rewritten to plain http on the local host and port, keeping
            // its path and query, so whatever address the uploader builds lands on the mock
            // server.
            OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                    .url(chain.request().url().newBuilder().scheme("http").host(local.host()).port(local.port()).build())
                    .build())).build();
            File log = new File(app().getFilesDir(), "log_1");
            Files.write(log.toPath(), "started feature".getBytes(StandardCharsets.UTF_8));

            // The session id given to upload is expected back as the X-Upload-Tag header.
            new DetUploader(client, new FileReader(), new Device(app())).upload(log, "session-1");

            RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
            assertEquals("POST", request.getMethod());
            assertEquals("session-1", request.getHeader("X-Upload-Tag"));
            String body = request.getBody().readUtf8();
            assertTrue(body, body.startsWith("MFBS/1.0 1\nContent-Encoding: text\n"));
            // "started feature" is 15 UTF-8 bytes, which is the Content-Length the body must
            // declare before the blank line and the payload.
            assertTrue(body, body.contains("Content-Length: 15\n\nstarted feature"));
        }
    }
}
