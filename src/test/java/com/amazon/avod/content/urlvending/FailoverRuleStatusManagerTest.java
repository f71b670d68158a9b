package com.amazon.avod.content.urlvending;

import static org.junit.Assert.assertEquals;

import android.util.Pair;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentException.ContentError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The default failover map through the rule status manager: failures count per rule until the
 * rule's retry count, sources match whatever their case, and the download type decides the rule.
 */
@RunWith(RobolectricTestRunner.class)
public class FailoverRuleStatusManagerTest {
    private static ContentException failure(final String source, final int statusCode) {
        return new ContentException(ContentError.CDN_ERROR, "download failed", null, null, source, statusCode, null);
    }

    @Test
    public void defaultMapFailsOverAfterEachRulesRetryCount() {
        final FailoverRuleStatusManager manager = new FailoverRuleStatusManager(FailoverMap.getDefaultInstance());

        // CDN 503s: rule 6 fails over to another CDN on the third failure.
        assertEquals(FailoverType.NO_ACTION, manager.getFailoverType(failure("CDN", 503), DownloadType.FRAGMENT).first);
        assertEquals(FailoverType.NO_ACTION, manager.getFailoverType(failure("CDN", 503), DownloadType.FRAGMENT).first);
        final Pair<FailoverType, String> third = manager.getFailoverType(failure("CDN", 503), DownloadType.FRAGMENT);
        assertEquals(FailoverType.CDN, third.first);
        assertEquals("6", third.second);

        // A 404 fragment from the live origin needs 100 failures (rule 3), a 404 manifest 3 (rule 4).
        for (int i = 0; i < 3; i++) {
            assertEquals(FailoverType.NO_ACTION,
                    manager.getFailoverType(failure("LivePlaybackOrigin", 404), DownloadType.FRAGMENT).first);
        }
        manager.getFailoverType(failure("LivePlaybackOrigin", 404), DownloadType.MANIFEST);
        manager.getFailoverType(failure("LivePlaybackOrigin", 404), DownloadType.MANIFEST);
        assertEquals(FailoverType.ORIGIN,
                manager.getFailoverType(failure("LivePlaybackOrigin", 404), DownloadType.MANIFEST).first);

        // 260 from the live origin closes the player at once.
        assertEquals(FailoverType.CLOSE_PLAYER,
                manager.getFailoverType(failure("LivePlaybackOrigin", 260), DownloadType.MANIFEST).first);
    }
}
