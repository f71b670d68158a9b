/*
 * Exercises three debug features through their React modules. A bundle URL set in the debug panel
 * is read back and used by a newly created React host, whose bundle loader points to a file
 * holding the body the local server returned. Deleting all cookies from the panel empties the
 * WebView cookie store. Outside test mode, the code-branch bridge reports no enabled branches.
 */
package com.amazon.tahoe.react;

import android.webkit.CookieManager;

import com.amazon.tahoe.react.application.FreeTimeReactNativeHost;
import com.amazon.tahoe.react.modules.CodeBranchBridge;
import com.amazon.tahoe.react.modules.FreeTimeDebugPanelManager;
import com.amazon.tahoe.react.modules.TestabilityBridge;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReadableArray;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import static com.amazon.tahoe.react.StartTestSupport.app;
import static com.amazon.tahoe.react.StartTestSupport.module;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(StartTestSupport.Runner.class)
public class DebugPanelTest {

    @Test
    public void bundleUrlFromTheDebugPanelFeedsTheReactHost() throws Exception {
        // try-with-resources shuts the server down when the test ends.
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setBody("console.log('debug bundle');"));
            String url = server.url("/index.bundle").toString();
            FreeTimeDebugPanelManager debugPanel = module(FreeTimeDebugPanelManager.class);
            debugPanel.setBundleUrl(url);
            PromiseImpl storedUrl = new PromiseImpl();
            debugPanel.getBundleUrl(storedUrl);

            // The host is created after the URL is stored, so it picks the URL up. The loader's
            // source URL is then a local file path whose contents are compared with the served
            // body.
            String bundleFile = new FreeTimeReactNativeHost(app()).getReactInstanceManager()
                    .getBundleLoader().getSourceUrl();

            assertEquals(url, storedUrl.getValue());
            assertEquals("console.log('debug bundle');",
                    new String(Files.readAllBytes(Paths.get(bundleFile)), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void deleteAllCookiesFromTheDebugPanelLeavesNoCookie() {
        // A cookie is set first, so that hasCookies would be true if the delete did nothing.
        CookieManager.getInstance().setCookie("https://www.amazon.com", "session-id=123-4567890");

        module(FreeTimeDebugPanelManager.class).deleteAllCookies();

        assertFalse(CookieManager.getInstance().hasCookies());
    }

    @Test
    public void outsideTestModeNoCodeBranchIsEnabled() {
        PromiseImpl testMode = new PromiseImpl();
        module(TestabilityBridge.class).isInTestMode(testMode);
        PromiseImpl branches = new PromiseImpl();
        module(CodeBranchBridge.class).getEnabledCodeBranches(branches);

        assertEquals(false, testMode.getValue());
        // The promise's value is a ReadableArray, and size 0 means no branch is enabled.
        assertEquals(0, ((ReadableArray) branches.getValue()).size());
    }
}
