/*
 * Feeds JSON playback resources responses through PlaybackResourcesResponse.Parser and checks the
 * X-Ray fragment that comes out. A liveSwiftV1 fragment is parsed into an XRayLiveSwiftFragment
 * with its fields. A fragment written by XRayFragmentBase.Generator parses back to an equal
 * object, and an unrecognised version leaves xrayMetadata absent. One ObjectMapper both reads the
 * JSON trees and creates the generator.
 */
package com.amazon.avod.xray;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amazon.atvplaybackresource.PlaybackResourcesResponse;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;

import java.io.StringWriter;

/** The X-Ray fragment of a playback resources response is parsed into the fragment type its version names. */
public class XRayFragmentParsingTest {
    private final ObjectMapper mMapper = new ObjectMapper();

    /**
     * The text is read into a JsonNode tree first, because the parser takes the tree, not the
     * string.
     */
    private PlaybackResourcesResponse parse(final String json) throws Exception {
        return new PlaybackResourcesResponse.Parser(mMapper).parse(mMapper.readTree(json));
    }

    @Test
    public void liveFragmentOfTheResponseIsParsedWithItsPollingUrl() throws Exception {
        final PlaybackResourcesResponse response = parse("{\"playReadyLicense\":{\"encodedLicenseResponse\":\"TElD\"},"
                + "\"xrayMetadata\":{\"version\":\"liveSwiftV1\",\"parameters\":{\"deviceClass\":\"normal\"},"
                + "\"url\":\"/xray/live\",\"pollingInterval\":30000}}");

        final XRayFragmentBase fragment = response.xrayMetadata.get();
        assertTrue(fragment instanceof XRayLiveSwiftFragment);
        final XRayLiveSwiftFragment live = (XRayLiveSwiftFragment) fragment;
        assertEquals(FragmentVersion.LIVE_SWIFT_V1, live.version);
        assertEquals("/xray/live", live.url);
        assertEquals(30000L, live.pollingInterval);
        assertEquals("normal", live.parameters.get("deviceClass"));
        // The first input has no liveFragmentMap key, so that optional field stays absent.
        assertFalse(live.liveFragmentMap.isPresent());
        assertEquals("TElD", response.playReadyLicense.get().encodedLicenseResponse.get());
    }

    @Test
    public void liveFragmentIsWrittenAsTheJsonItWasParsedFrom() throws Exception {
        // This input adds a liveFragmentMap with one scenes entry, so the round trip also covers
        // the nested map.
        final XRayFragmentBase fragment = parse("{\"xrayMetadata\":{\"version\":\"liveSwiftV1\",\"parameters\":{\"deviceClass\":\"normal\"},"
                + "\"url\":\"/xray/live\",\"pollingInterval\":30000,"
                + "\"liveFragmentMap\":{\"scenes\":{\"path\":\"/scenes\",\"domain\":\"xray\",\"pollingInterval\":5000}}}}").xrayMetadata.get();

        final StringWriter json = new StringWriter();
        // try-with-resources closes the generator, which flushes the written JSON into the
        // StringWriter before it is read.
        try (JsonGenerator generator = mMapper.getFactory().createGenerator(json)) {
            new XRayFragmentBase.Generator().generate(fragment, generator);
        }

        // The generated text is wrapped in an xrayMetadata key again, so it goes through the same
        // parser as the input. The comparison then uses the fragment's equals.
        assertEquals(fragment, parse("{\"xrayMetadata\":" + json + "}").xrayMetadata.get());
    }

    @Test
    public void fragmentOfAnUnknownVersionIsLeftOut() throws Exception {
        // The version "other" matches no fragment version. The response still parses, and only the
        // fragment is left out.
        final PlaybackResourcesResponse response = parse("{\"xrayMetadata\":{\"version\":\"other\",\"parameters\":{}}}");

        assertFalse(response.xrayMetadata.isPresent());
    }
}
