/*
 * Checks which bundle file path and build version the bundle store reports. A downloaded bundle
 * selected in the session prefs wins, until init runs again with a different app version string.
 */
package com.amazon.amazonbundlestoreandroid;

import static org.junit.Assert.assertEquals;

import com.amazon.amazonbundlestoreandroid.util.SessionSharedPrefs;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;

public class AmazonBundleStoreTest extends BundleStoreTestBase {

    @Test
    public void getJSBundleFileAnswersTheStoredBundleUntilTheAppVersionChanges() throws Exception {
        String defaultBundle = AmazonBundleStore.getJSBundleFile();
        // Writes the bundle under JSCode/<id>/index.android.bundle, the layout getJSBundleFile is
        // expected to resolve for load bundle id b1.
        File stored = new File(jsCodeDir(), "b1/index.android.bundle");
        stored.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(stored)) {
            out.write("console.log('b1');".getBytes("UTF-8"));
        }
        SessionSharedPrefs.getInstance().setLoadBundleId("b1");
        SessionSharedPrefs.getInstance().setLoadBuildVersion("1.0");

        assertEquals(stored.getAbsolutePath(), AmazonBundleStore.getJSBundleFile());
        assertEquals("1.0", AmazonBundleStore.getBuildVersion());

        // A new app version drops the downloaded selection: the default bundle answers again.
        AmazonBundleStore.init(app, "segment-a", "feature-1", false, "2.6.0 (7)", "index.android.bundle");
        assertEquals(defaultBundle, AmazonBundleStore.getJSBundleFile());
        assertEquals("Offline Bundle", AmazonBundleStore.getBuildVersion());
    }
}
