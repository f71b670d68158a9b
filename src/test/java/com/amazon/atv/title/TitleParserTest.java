/*
 * Checks that Title.Parser chooses the title class from the string version field. Each fragment's
 * parser is chosen by that fragment's own version, and parsing recurses into family ancestors,
 * which are full titles. A fragment whose version has no parser is left out while the rest parses.
 * An unknown top-level title version throws JsonContractException.
 */
package com.amazon.atv.title;

import com.amazon.atv.title.v1.TitleV1;
import com.amazon.atv.title.v1.fragment.catalog.v1.CatalogFragmentV1;
import com.amazon.atv.title.v1.fragment.catalog.v1.TitleType;
import com.amazon.atv.title.v1.fragment.family.v1.FamilyFragmentV1;
import com.amazon.atv.title.v1.fragment.playback.v2.PlaybackFragmentV2;
import com.amazon.avod.json.JacksonCache;
import com.amazon.avod.json.JacksonJsonFactoryCache;
import com.amazon.avod.util.json.JsonContractException;
import com.fasterxml.jackson.core.JsonParser;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class TitleParserTest {
    /**
     * Episode fixture with versioned catalog, family, computed and playback fragments. Versions
     * are JSON strings, and computed at version 7 is the fragment expected to have no parser.
     */
    private static final String EPISODE = "{\"version\":\"1\","
            + "\"catalog\":{\"version\":\"1\",\"id\":\"ep1\",\"title\":\"Pilot\",\"type\":\"EPISODE\",\"episodeNumber\":1,"
            + "\"runtimeSeconds\":1800,\"publicReleaseDate\":{\"epochMillis\":1500000000000}},"
            + "\"family\":{\"version\":\"1\",\"tvAncestors\":[{\"version\":\"1\",\"catalog\":{\"version\":\"1\","
            + "\"id\":\"s1\",\"title\":\"Season 1\",\"type\":\"SEASON\",\"seasonNumber\":1}}]},"
            + "\"computed\":{\"version\":\"7\",\"simple\":{\"IS_ADULT\":false}},"
            + "\"playback\":{\"version\":\"2\",\"accessControls\":{\"pinLength\":4,"
            + "\"restrictions\":[{\"type\":\"PIN\",\"reason\":\"RATING\"}]}}}";

    @Test
    public void parsesTitleSubtypesByVersion() throws Exception {
        final JsonParser parser = JacksonJsonFactoryCache.JSON_FACTORY.createParser(EPISODE);
        parser.nextToken();
        final Title title = new Title.Parser(JacksonCache.OBJECT_MAPPER).parse(parser);

        // The casts are part of the check: a wrong subtype fails with ClassCastException.
        final TitleV1 titleV1 = (TitleV1) title;
        final CatalogFragmentV1 catalog = (CatalogFragmentV1) titleV1.catalog.get();
        assertEquals(TitleType.EPISODE, catalog.type);
        assertEquals(Integer.valueOf(1800), catalog.runtimeSeconds.get());
        assertEquals(Long.valueOf(1500000000000L), catalog.publicReleaseDate.get().epochMillis);
        // The ancestor is parsed as a full title, so its catalog needs the same casts as the
        // episode's.
        final TitleV1 season = (TitleV1) ((FamilyFragmentV1) titleV1.family.get()).tvAncestors.get().get(0);
        assertEquals("Season 1", ((CatalogFragmentV1) season.catalog.get()).title);
        // a fragment version with no parser is reported and left out
        assertFalse(titleV1.computed.isPresent());
        final PlaybackFragmentV2 playback = (PlaybackFragmentV2) titleV1.playback.get();
        assertEquals(Integer.valueOf(4), playback.accessControls.get().pinLength.get());
        assertEquals("RATING", playback.accessControls.get().restrictions.get().get(0).reason.get());
    }

    @Test(expected = JsonContractException.class)
    public void rejectsUnknownTitleVersion() throws Exception {
        // Version 9 matches no title parser.
        new Title.Parser(JacksonCache.OBJECT_MAPPER).parse(JacksonCache.OBJECT_MAPPER.readTree("{\"version\":\"9\"}"));
    }
}
