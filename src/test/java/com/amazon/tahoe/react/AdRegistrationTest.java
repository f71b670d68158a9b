/*
 * Checks that an install referrer reaches both the ads registration and the metrics stream. One
 * referrer comes from the install referrer client through FreeTimeInstallReferrerManager, and the
 * other from an INSTALL_REFERRER broadcast. Metrics are checked by polling the record files under
 * the app's unauth_kinesis directory.
 */
package com.amazon.tahoe.react;

import android.content.Intent;

import com.amazon.device.ads.AmazonOOAdRegistration;
import com.amazon.tahoe.react.AmazonAd.FreeTimeInstallReferrerManager;
import com.amazon.tahoe.react.AmazonAd.FreeTimeReferrerBroadcastReceiver;
import com.android.installreferrer.api.InstallReferrerClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static com.amazon.tahoe.react.StartTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(StartTestSupport.Runner.class)
public class AdRegistrationTest {

    @After
    public void tearDown() {
        // Clears the referrer set on the client so it does not carry over into other tests.
        InstallReferrerClient.setInstallReferrer(null);
    }

    @Test
    public void installReferrerReachesAdsAndMetrics() throws Exception {
        assertTrue(AmazonOOAdRegistration.isRegistered());
        InstallReferrerClient.setInstallReferrer("store-campaign");
        new FreeTimeInstallReferrerManager(app()).init();
        new FreeTimeReferrerBroadcastReceiver().onReceive(app(),
                new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "broadcast-campaign"));

        // The ads registration keeps the referrer from the client, not the one from the broadcast
        // that arrived after it.
        assertEquals("store-campaign", AmazonOOAdRegistration.getReferrer());
        assertTrue(waitForRecordWith("store-campaign"));
        assertTrue(waitForRecordWith("broadcast-campaign"));
    }

    private static boolean waitForRecordWith(String text) throws Exception {
        // Polls up to 100 times at 50 ms. listFiles returns null while the stream directory does
        // not exist, and that case counts as no records.
        File stream = new File(app().getDir("unauth_kinesis", 0), "NorthstarAndroidMetricsProd");
        for (int i = 0; i < 100; i++) {
            File[] records = stream.listFiles();
            for (File record : records == null ? new File[0] : records) {
                if (new String(Files.readAllBytes(record.toPath()), StandardCharsets.UTF_8).contains(text)) {
                    return true;
                }
            }
            Thread.sleep(50);
        }
        return false;
    }
}
