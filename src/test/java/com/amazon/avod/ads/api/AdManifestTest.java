/*
 * Exercises ad manifest building from VMAP against a MockWebServer whose dispatcher serves VAST
 * documents by path: an inline ad, a two-ad pod and an empty VAST. One test follows a pre-roll
 * wrapper to its inline ad, checking durations, skip offsets, media files, merged wrapper tracking
 * and beacon order. It then checks a percentage-offset mid-roll fetched by ad tag that returns an
 * ordered pod. The other test expects AdResolutionException when a wrapper resolves to a document
 * with no ads. Requests are read back with takeRequest, so their order is part of each
 * expectation.
 */
package com.amazon.avod.ads.api;

import com.amazon.avod.ads.http.DefaultAdHttpClient;
import com.amazon.avod.ads.http.HttpParameters;
import com.amazon.avod.ads.http.NoopCookieStore;
import com.amazon.avod.ads.parser.VastVmapParser;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class AdManifestTest {
    private MockWebServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = new MockWebServer();
        // A dispatcher rather than a queue, because one server answers ad fetches and beacon pings
        // in any order; unmatched paths such as beacons get an empty 200 response.
        mServer.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(final RecordedRequest request) {
                final String path = request.getPath();
                // startsWith, so a path that carries a query string still matches.
                if (path.startsWith("/inline.xml")) {
                    // The impression URL carries the CONTENTPLAYHEAD macro, which the test later
                    // expects to be replaced by the playhead time.
                    return new MockResponse().setBody(vast("<Ad id=\"inline-1\"><InLine><AdSystem>AdSrv</AdSystem>"
                            + "<Impression><![CDATA[" + url("/imp/inline?t=[CONTENTPLAYHEAD]") + "]]></Impression>"
                            + "<Creatives><Creative id=\"c1\"><Linear skipoffset=\"00:00:05\">"
                            + "<Duration>00:00:15.500</Duration>"
                            + "<TrackingEvents><Tracking event=\"firstQuartile\">" + url("/q1/inline") + "</Tracking></TrackingEvents>"
                            + "<MediaFiles>"
                            + "<MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"1280\" height=\"720\" bitrate=\"2000\">" + url("/hi.mp4") + "</MediaFile>"
                            + "<MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"640\" height=\"360\" bitrate=\"500\">" + url("/lo.mp4") + "</MediaFile>"
                            + "</MediaFiles></Linear></Creative></Creatives>"
                            + "<Extensions><Extension type=\"unknown\"><Data><Nested>x</Nested></Data></Extension></Extensions>"
                            + "</InLine></Ad>"));
                }
                if (path.startsWith("/pod.xml")) {
                    // p2 is written first with sequence 2, then p1 with sequence 1, so the pod
                    // order checked later shows sorting by sequence, not document order.
                    return new MockResponse().setBody(vast(podAd("p2", 2) + podAd("p1", 1)));
                }
                if (path.startsWith("/empty.xml")) {
                    return new MockResponse().setBody(vast(""));
                }
                return new MockResponse();
            }
        });
        mServer.start();
    }

    @After
    public void tearDown() throws Exception {
        mServer.shutdown();
    }

    @Test
    public void vmapIsParsedIntoBreaksAndClipsFollowingWrappers() throws Exception {
        // Two breaks. The pre-roll's VAST sits inline in the VMAP and holds only a wrapper
        // pointing at /inline.xml. The mid-roll at 50% has a VAST that must be fetched from
        // /pod.xml.
        final String vmap = "<vmap:VMAP xmlns:vmap=\"http://www.iab.net/videosuite/vmap\" version=\"1.0\">"
                + "<vmap:AdBreak timeOffset=\"start\" breakType=\"linear\" breakId=\"pre\">"
                + "<vmap:AdSource id=\"s1\"><vmap:VASTAdData>"
                + vast("<Ad id=\"wrapper-1\"><Wrapper><AdSystem>Wrap</AdSystem>"
                        + "<VASTAdTagURI>" + url("/inline.xml") + "</VASTAdTagURI>"
                        + "<Impression>" + url("/imp/wrapper") + "</Impression>"
                        + "<Creatives><Creative><Linear><TrackingEvents>"
                        + "<Tracking event=\"firstQuartile\">" + url("/q1/wrapper") + "</Tracking>"
                        + "</TrackingEvents></Linear></Creative></Creatives>"
                        + "<Extensions><Extension type=\"skippable\"><SkipOffset showTimer=\"true\">00:00:07</SkipOffset>"
                        + "<MinAdLength>00:00:20</MinAdLength></Extension></Extensions>"
                        + "</Wrapper></Ad>")
                + "</vmap:VASTAdData></vmap:AdSource>"
                + "<vmap:TrackingEvents><vmap:Tracking event=\"breakStart\">" + url("/break/start") + "</vmap:Tracking></vmap:TrackingEvents>"
                + "</vmap:AdBreak>"
                + "<vmap:AdBreak timeOffset=\"50%\" breakType=\"linear\" breakId=\"mid\">"
                + "<vmap:AdSource><vmap:AdTagURI templateType=\"vast3\"><![CDATA[" + url("/pod.xml") + "]]></vmap:AdTagURI></vmap:AdSource>"
                + "</vmap:AdBreak></vmap:VMAP>";
        final DefaultAdHttpClient client = new DefaultAdHttpClient(new HttpParameters.Builder()
                .withUserAgent("test").withRequestTimeout(5000).withBeaconTimeout(5000).build(), new NoopCookieStore());

        final AdManifest manifest = AdManifest.createAdManifest(VastVmapParser.loadVmapDocument(vmap).getAdBreaks(), client);

        final List<AdBreakInfo> breaks = manifest.getAdBreaks();
        assertEquals(2, breaks.size());
        final AdBreakInfo preRoll = breaks.get(0);
        assertEquals("pre", preRoll.getId());
        // A start offset resolves to 0 ms whatever content length is passed.
        assertEquals(0, preRoll.getOffset().getDuration(3600000).getTotalMilliseconds());
        preRoll.retrieveAdInfo();
        // The pre-roll holds a standalone wrapper ad rather than a sequenced pod, so getAdPod is
        // null and the ad sits in the buffet.
        assertNull(preRoll.getAdPod());
        final AdInfo wrapper = preRoll.getAdBuffet().get(0);
        assertTrue(wrapper.hasUnresolvedEntities());
        // Fetches /inline.xml, the first request the server records.
        wrapper.resolveExternalEntities();

        final AdInfo inline = wrapper.getDisplayableAds().get(0);
        assertEquals("inline-1", inline.getAdId());
        assertEquals("AdSrv", inline.getAdServer());
        final CreativeLinear clip = (CreativeLinear) inline.getDisplayableCreatives().get(0);
        // 00:00:15.500 is 15 s plus 500 ms, or 15500 ms.
        assertEquals(15500, clip.getDuration().getTotalMilliseconds());
        // The skip offset 00:00:05 is an absolute time, so it gives 5000 ms regardless of the
        // 15500 ms passed in.
        assertEquals(5000, clip.getSkipOffset().getDuration(15500).getTotalMilliseconds());
        assertEquals(2, clip.getMediaFiles().size());
        // The second MediaFile is the 500 kbps one, so files keep document order.
        assertEquals(Integer.valueOf(500), clip.getMediaFiles().get(1).getBitrateKbps());
        // The wrapper's skippable extension and its tracking apply to the ad it wraps.
        assertEquals(7000, inline.getParentSkipInfo().getOffsetDuration());
        // One firstQuartile beacon comes from the inline ad and one from the wrapper.
        assertEquals(2, clip.getTimeBasedBeacons().size());

        assertEquals("/inline.xml", mServer.takeRequest(5, TimeUnit.SECONDS).getPath());
        // A 1500 ms playhead turns the macro into 00:00:01.500, URL-encoded with each colon as
        // %3A.
        inline.sendImpression(new Duration(1500), null);
        assertEquals("/imp/inline?t=00%3A00%3A01.500", mServer.takeRequest(5, TimeUnit.SECONDS).getPath());
        // The inline impression is expected before the wrapper's.
        assertEquals("/imp/wrapper", mServer.takeRequest(5, TimeUnit.SECONDS).getPath());

        final AdBreakInfo midRoll = breaks.get(1);
        // 50% of the 3600000 ms passed in is 1800000 ms.
        assertEquals(1800000, midRoll.getOffset().getDuration(3600000).getTotalMilliseconds());
        midRoll.retrieveAdInfo();
        final List<AdInfo> pod = midRoll.getAdPod().getDisplayableAds();
        assertEquals("p1", pod.get(0).getAdId());
        assertEquals("p2", pod.get(1).getAdId());
    }

    @Test
    public void wrapperWithoutAdsFailsResolution() throws Exception {
        // A single break at 00:01:00 whose only ad is a wrapper pointing at /empty.xml.
        final String vmap = "<vmap:VMAP xmlns:vmap=\"http://www.iab.net/videosuite/vmap\" version=\"1.0\">"
                + "<vmap:AdBreak timeOffset=\"00:01:00\" breakId=\"b\"><vmap:AdSource><vmap:VASTAdData>"
                + vast("<Ad id=\"w\"><Wrapper><VASTAdTagURI>" + url("/empty.xml") + "</VASTAdTagURI></Wrapper></Ad>")
                + "</vmap:VASTAdData></vmap:AdSource></vmap:AdBreak></vmap:VMAP>";
        final AdManifest manifest = AdManifest.createAdManifest(VastVmapParser.loadVmapDocument(vmap).getAdBreaks(),
                new DefaultAdHttpClient(new HttpParameters.Builder().withUserAgent("test").build(), new NoopCookieStore()));
        final AdBreakInfo adBreak = manifest.getAdBreaks().get(0);
        // 00:01:00 resolves to 60000 ms.
        assertEquals(60000, adBreak.getOffset().getDuration(3600000).getTotalMilliseconds());
        adBreak.retrieveAdInfo();
        try {
            // Fetches /empty.xml, whose VAST element holds no ads.
            adBreak.getAdBuffet().get(0).resolveExternalEntities();
            fail("expected AdResolutionException");
        } catch (final AdResolutionException expected) {
            // the wrapped document has no ads
        }
    }

    private String url(final String path) {
        // Absolute URL on the mock server's host and port, so fixtures point their fetches and
        // beacons back at this test's server.
        return mServer.url(path).toString();
    }

    private static String vast(final String ads) {
        return "<VAST version=\"3.0\">" + ads + "</VAST>";
    }

    /**
     * An instance method because each media file URL points at this server; every pod ad is a 30 s
     * linear clip.
     */
    private String podAd(final String id, final int sequence) {
        return "<Ad id=\"" + id + "\" sequence=\"" + sequence + "\"><InLine><AdSystem>S</AdSystem><Creatives><Creative>"
                + "<Linear><Duration>00:00:30</Duration><MediaFiles><MediaFile type=\"video/mp4\" width=\"640\" height=\"360\">"
                + url("/" + id + ".mp4") + "</MediaFile></MediaFiles></Linear></Creative></Creatives></InLine></Ad>";
    }
}
