/*
 * Builds a URL selector from two sets, a and b, that each fail over to the other. It then reports
 * three CDN 503 failures against the current URL and checks that the selector stays on a for the
 * first two, moves to b on the third, and publishes exactly one CdnSwitchedEvent. The test
 * instance registers itself on the event bus, so onCdnSwitched collects the switch events into
 * mSwitches.
 */
package com.amazon.avod.content.urlvending;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import amazon.android.config.ConfigRegistry;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentException.ContentError;
import com.amazon.avod.content.event.CdnSwitchedEvent;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.media.framework.retry.RetriableCall;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A live stream's URL selector, as the factory builds it: repeated CDN failures of the current
 * URL set fail over seamlessly to the set its failover info names.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentUrlSelectorFailoverTest {
    /**
     * JUnit makes a new test instance for each test method, so this list starts empty in every
     * test.
     */
    private final List<CdnSwitchedEvent> mSwitches = new ArrayList<>();

    @Before
    public void setUp() {
        ConfigRegistry.resetInstance();
        ConfigRegistry.getInstance().initialize(RuntimeEnvironment.getApplication());
    }

    @Subscribe
    public void onCdnSwitched(final CdnSwitchedEvent event) {
        mSwitches.add(event);
    }

    @Test
    public void threeCdnFailuresSwitchToTheFailoverUrlSet() {
        final ContentUrl cdnA = new ContentUrl("http://127.0.0.1/a/manifest.mpd", "a", "CdnA", "origin1");
        final ContentUrl cdnB = new ContentUrl("http://127.0.0.1/b/manifest.mpd", "b", "CdnB", "origin1");
        final FailoverManager failoverManager = new FailoverManager("a",
                ImmutableMap.of("a", cdnA, "b", cdnB),
                ImmutableMap.<String, Map<FailoverType, FailoverInfo>>of("a", ImmutableMap.of(FailoverType.CDN, new FailoverInfo("b", FailoverMode.SEAMLESS)),
                        "b", ImmutableMap.of(FailoverType.CDN, new FailoverInfo("a", FailoverMode.SEAMLESS))),
                ImmutableSet.of("stream"));
        final AudioVideoUrls urls = new AudioVideoUrls(ImmutableList.of(cdnA, cdnB), ImmutableList.<AudioTrackMetadata>of(),
                null, ImmutableMap.<String, String>of(), failoverManager, null);
        final ContentManagementEventBus eventBus = new ContentManagementEventBus();
        eventBus.registerEventBusHandler(this);

        final ContentUrlSelector selector = new ContentUrlSelectorFactory().newContentUrlSelector(urls, eventBus, true, null);
        assertSame(cdnA, selector.getCurrentContentUrl());

        // The same failure, with source CDN and status 503, is reused for every attempt.
        final ContentException failure = new ContentException(ContentError.CDN_ERROR, "503 from CDN", null, null, "CDN", 503, null);
        for (int attempt = 1; attempt <= 3; attempt++) {
            // Every failure returns CONTINUE, including the one that triggers failover, so the
            // caller keeps retrying on the new URL.
            assertEquals(RetriableCall.RetryCode.CONTINUE, selector.notifyDownloadFailure(failure, selector.getCurrentContentUrl(),
                    attempt, 2000, true, null, null, DownloadType.FRAGMENT));
            // Attempts 1 and 2 leave a current and attempt 3 switches to b. Each failure is
            // reported against the current URL, so all three count against a.
            assertEquals(attempt < 3 ? cdnA : cdnB, selector.getCurrentContentUrl());
        }
        // Three failures give one switch; b never fails, so the failover back to a never happens.
        assertEquals(1, mSwitches.size());
    }
}
