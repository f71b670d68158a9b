/*
 * Builds a three-break VMAP, parses it into an ad manifest and hands the manifest to a plan from
 * AdManagerBasedFactory, with 60 minutes of content. The breaks are a mid-roll with two inline
 * ads, a pre-roll whose ads come from an ad tag URI on the mock server, and a break at two hours.
 * setUp queues the one VAST body that answers the tag request. The test then checks which breaks
 * the plan keeps, their order, their clips and durations, and the path the server was asked for.
 */
package com.amazon.avod.media.ads.internal;

import com.amazon.avod.ads.api.AdManifest;
import com.amazon.avod.ads.http.DefaultAdHttpClient;
import com.amazon.avod.ads.http.HttpParameters;
import com.amazon.avod.ads.http.NoopCookieStore;
import com.amazon.avod.ads.parser.VastVmapParser;
import com.amazon.avod.event.AdEventTransport;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.ads.AdBreak;
import com.amazon.avod.media.ads.AdPositionType;
import com.amazon.avod.media.ads.internal.config.AdQualityConfig;
import com.amazon.avod.media.ads.internal.config.AdsConfig;
import com.amazon.avod.media.framework.platform.DeviceConfiguration;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.google.common.util.concurrent.MoreExecutors;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * A VMAP document becomes an ad plan: its breaks, in time order, with the playable clips of their ads; a break
 * past the end of the content is left out.
 */
@RunWith(RobolectricTestRunner.class)
public class AdManagerBasedAdPlanTest {
    /**
     * Created, started and shut down once per test. Its URLs name both the pre-roll's ad tag and
     * every media file in the VAST bodies.
     */
    private MockWebServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = new MockWebServer();
        // Started before the queued body is built, because that body embeds a URL on this server.
        mServer.start();
        // MockWebServer hands queued responses out in order without matching paths, so this body
        // answers whatever request comes first. The path check at the end of the test is what ties
        // it to the pre-roll's tag.
        mServer.enqueue(new MockResponse().setBody("<VAST version=\"3.0\"><Ad id=\"pre-ad\"><InLine><AdSystem>S</AdSystem>"
                + "<Creatives><Creative><Linear><Duration>00:00:15</Duration><MediaFiles>"
                + "<MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"320\" height=\"180\" bitrate=\"300\">"
                + mServer.url("/pre.mp4") + "</MediaFile></MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>"));
    }

    @After
    public void tearDown() throws Exception {
        mServer.shutdown();
    }

    @Test
    public void vmapBecomesPlanOfBreaksAndClips() throws Exception {
        // The breaks are listed out of time order (mid, then pre, then late), so the plan's
        // ordering is under test. The 02:00:00 break lies past the 60 minutes passed to
        // initialize.
        final String vmap = "<vmap:VMAP xmlns:vmap=\"http://www.iab.net/videosuite/vmap\" version=\"1.0\">"
                + adBreak("00:10:00", "mid", inline("mid-ad", "00:00:20", 1) + inline("mid-ad-2", "00:00:10", 2))
                + "<vmap:AdBreak timeOffset=\"start\" breakType=\"linear\" breakId=\"pre\"><vmap:AdSource>"
                + "<vmap:AdTagURI templateType=\"vast3\"><![CDATA[" + mServer.url("/pre.xml") + "]]></vmap:AdTagURI>"
                + "</vmap:AdSource></vmap:AdBreak>"
                + adBreak("02:00:00", "late", inline("late-ad", "00:00:30", 1))
                + "</vmap:VMAP>";
        // The HTTP client goes with the parsed breaks so that the manifest can fetch the
        // pre-roll's AdTagURI from the mock server.
        final AdManifest manifest = AdManifest.createAdManifest(VastVmapParser.loadVmapDocument(vmap).getAdBreaks(),
                new DefaultAdHttpClient(new HttpParameters.Builder().withUserAgent("test").build(), new NoopCookieStore()));

        final DeviceConfiguration deviceConfiguration = new DeviceConfiguration();
        deviceConfiguration.intialize(RuntimeEnvironment.getApplication());
        final AdEventTransport transport = new AdEventTransport();
        // The direct executor service runs each submitted task on the calling thread before submit
        // returns, so the plan's work is done by the time initialize returns.
        final AdManagerBasedFactory factory = new AdManagerBasedFactory((spec, host, options) -> null,
                MoreExecutors.newDirectExecutorService(), null, AdsConfig.getInstance(),
                new AdClipMediaFileChooser(null, AdQualityConfig.getInstance(deviceConfiguration)), () -> transport);
        final AdManagerBasedAdPlan plan = factory.newAdPlan(null, false);
        // A dynamic proxy that answers every PlaybackEventReporter call with null, so the plan can
        // report events without a real reporter.
        final PlaybackEventReporter reporter = (PlaybackEventReporter) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {PlaybackEventReporter.class}, (proxy, method, args) -> null);

        // Sixty minutes of content: the mid-roll at 10 minutes fits, and the break at 120 minutes
        // does not.
        plan.initialize(manifest, TimeSpan.fromMinutes(60), reporter);

        final List<AdBreak> breaks = plan.getBreaks();
        // Two of the three listed breaks remain: the one at two hours is dropped.
        assertEquals(2, breaks.size());
        // The pre-roll comes first even though the VMAP lists it second.
        assertEquals(AdPositionType.PRE_ROLL, breaks.get(0).getAdPositionType());
        assertEquals(TimeSpan.ZERO, breaks.get(0).getStartTime());
        assertEquals(1, breaks.get(0).getClips().size());
        // 15000 ms is the 00:00:15 duration from the VAST the server returned for the pre-roll's
        // tag.
        assertEquals(15000, breaks.get(0).getClips().get(0).getDuration().getTotalMilliseconds());
        assertEquals(AdPositionType.MID_ROLL, breaks.get(1).getAdPositionType());
        assertEquals(TimeSpan.fromMinutes(10), breaks.get(1).getStartTime());
        assertEquals(2, breaks.get(1).getClips().size());
        // The break's duration is the sum of its clips: 20 s + 10 s = 30000 ms.
        assertEquals(30000, breaks.get(1).getDuration().getTotalMilliseconds());
        // takeRequest returns the earliest recorded request, which must be the pre-roll's tag URI.
        assertEquals("/pre.xml", mServer.takeRequest().getPath());
    }

    /**
     * Wraps the given ads in a linear VMAP break with inline VASTAdData at the given offset, using
     * the id as the breakId.
     */
    private String adBreak(final String offset, final String id, final String ads) {
        return "<vmap:AdBreak timeOffset=\"" + offset + "\" breakType=\"linear\" breakId=\"" + id + "\">"
                + "<vmap:AdSource><vmap:VASTAdData><VAST version=\"3.0\">" + ads + "</VAST>"
                + "</vmap:VASTAdData></vmap:AdSource></vmap:AdBreak>";
    }

    /**
     * One inline linear ad with the given duration and sequence number. Its single progressive MP4
     * points at /<id>.mp4 on the mock server.
     */
    private String inline(final String id, final String duration, final int sequence) {
        return "<Ad id=\"" + id + "\" sequence=\"" + sequence + "\"><InLine><AdSystem>S</AdSystem><Creatives><Creative><Linear><Duration>" + duration
                + "</Duration><MediaFiles><MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"320\" height=\"180\" "
                + "bitrate=\"300\">" + mServer.url("/" + id + ".mp4") + "</MediaFile></MediaFiles></Linear></Creative>"
                + "</Creatives></InLine></Ad>";
    }
}
