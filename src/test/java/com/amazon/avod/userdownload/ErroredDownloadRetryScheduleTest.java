/*
 * Checks the retry delays that DownloadQueueConfig gives an errored download, using the registry's
 * default settings.
 */
package com.amazon.avod.userdownload;

import static org.junit.Assert.assertEquals;

import amazon.android.config.ConfigRegistry;

import com.amazon.avod.media.download.internal.DownloadQueueConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An errored download is retried at once, then after base^(attempt - 1) seconds (3 s by default),
 * never later than the 24 hour cap.
 */
@RunWith(RobolectricTestRunner.class)
public class ErroredDownloadRetryScheduleTest {
    @Test
    public void retriesBackOffExponentiallyUpToTheCap() {
        ConfigRegistry.resetInstance();
        ConfigRegistry.getInstance().initialize(RuntimeEnvironment.getApplication());
        final DownloadQueueConfig config = new DownloadQueueConfig();

        assertEquals(0, config.getRetryDurationMsForRetryAttempt(1));
        assertEquals(3000, config.getRetryDurationMsForRetryAttempt(2));
        // Attempt 5 waits 3^4 = 81 s, which is 81000 ms.
        assertEquals(81000, config.getRetryDurationMsForRetryAttempt(5));
        // Attempt 12 would wait 3^11 = 177147 s. That is more than 86400 s, so the delay is capped
        // at 86400000 ms.
        assertEquals(86400000, config.getRetryDurationMsForRetryAttempt(12));
    }
}
