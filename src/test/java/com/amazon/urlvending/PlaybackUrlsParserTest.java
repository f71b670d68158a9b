/*
 * Parses a hand-built playback-URL JSON document with PlaybackUrls.Parser and checks values nested
 * at several depths: the manifest URL and duration inside a URL set, the failover target listed
 * under "default", and the language code of the first audio track. The parser is created over the
 * string and moved onto its first token before parse is called.
 */
package com.amazon.urlvending;

import com.amazon.avod.json.JacksonCache;
import com.amazon.avod.json.JacksonJsonFactoryCache;
import com.fasterxml.jackson.core.JsonParser;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class PlaybackUrlsParserTest {
    @Test
    public void parsesUrlSetsFailoverAndAudioTracks() throws Exception {
        final JsonParser parser = JacksonJsonFactoryCache.JSON_FACTORY.createParser(
                "{\"cacheKey\":\"k9\",\"defaultUrlSetId\":\"video_1_widevine\",\"defaultAudioTrackId\":\"en\","
                        + "\"urlSets\":{\"video_1_widevine\":{\"urlSetId\":\"video_1_widevine\","
                        + "\"urls\":{\"manifest\":{\"url\":\"https://cdn.test/m.mpd\",\"cdn\":\"Cdn1\",\"duration\":5400,"
                        + "\"startTime\":\"2020-01-01T00:00:00Z\"}},"
                        + "\"failover\":{\"default\":{\"mode\":\"discontinuous\",\"urlSetId\":\"video_2_widevine\"}}}},"
                        + "\"audioTracks\":[{\"audioTrackId\":\"en\",\"languageCode\":\"en-us\",\"index\":\"0\"}]}");
        // Moves the fresh parser onto the opening brace, so parse receives a parser already on the
        // root object.
        parser.nextToken();
        final PlaybackUrls urls = new PlaybackUrls.Parser(JacksonCache.OBJECT_MAPPER).parse(parser);

        // URL sets are looked up by their key in the urlSets map, here video_1_widevine, which the
        // inner urlSetId repeats.
        final PlaybackUrlSet urlSet = urls.urlSets.get().get("video_1_widevine");
        assertEquals("https://cdn.test/m.mpd", urlSet.urls.get().manifest.get().url.get());
        // assertEquals compares objects, so this passes only if the JSON number 5400 is read into
        // a Long; an Integer would not equal it.
        assertEquals(Long.valueOf(5400), urlSet.urls.get().manifest.get().duration.get());
        assertEquals("video_2_widevine", urlSet.failover.get().get("default").urlSetId.get());
        assertEquals("en-us", urls.audioTracks.get().get(0).languageCode.get());
    }
}
