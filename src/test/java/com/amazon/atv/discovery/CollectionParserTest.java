/*
 * Checks that Collection.Parser picks a concrete collection subclass from the type and version
 * fields and fills its nested optional members. Unknown input is handled differently by level. An
 * unknown action type inside the list drops only that field, while an unknown collection version
 * fails the whole parse with JsonContractException. The parser is fed both a streaming JsonParser
 * and a Jackson tree.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.json.JacksonCache;
import com.amazon.avod.json.JacksonJsonFactoryCache;
import com.amazon.avod.util.json.JsonContractException;
import com.fasterxml.jackson.core.JsonParser;
import com.google.common.collect.ImmutableList;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class CollectionParserTest {
    /**
     * Carousel fixture holding a remove action and a version 2 navigational action, so one list
     * exercises two action subtypes chosen by type and version.
     */
    private static final String CAROUSEL = "{\"type\":\"carousel\",\"version\":1,\"collectionId\":\"home-cw\","
            + "\"text\":\"Continue watching\",\"items\":{\"version\":1},"
            + "\"analytics\":{\"local\":{\"refMarker\":\"hm_cw\"},\"cascade\":{\"pageType\":\"home\"}},"
            + "\"timeToLive\":{\"maxAgeSeconds\":300,\"updatePolicy\":\"STALE_WHILE_REFRESH\"},"
            + "\"zoomInLink\":{\"type\":\"navigational\",\"version\":1,\"text\":\"See more\"},"
            + "\"collectionActionList\":[{\"type\":\"remove\",\"version\":1,\"api\":\"removeFromContinueWatching\","
            + "\"parameters\":{\"titleId\":\"t1\"}},{\"type\":\"navigational\",\"version\":2,\"text\":\"Browse\"}],"
            + "\"presentationData\":{\"layout\":\"wide\"}}";

    @Test
    public void parsesCollectionAndActionSubtypesByTypeAndVersion() throws Exception {
        final JsonParser parser = JacksonJsonFactoryCache.JSON_FACTORY.createParser(CAROUSEL);
        // Moves onto the opening brace; parse is handed a stream already positioned on the
        // object's first token.
        parser.nextToken();
        final Collection collection = new Collection.Parser(JacksonCache.OBJECT_MAPPER).parse(parser);

        assertTrue(collection instanceof Carousel);
        assertEquals(CollectionType.CAROUSEL, collection.type);
        assertEquals("home-cw", collection.collectionId.get());
        assertEquals("hm_cw", collection.analytics.get().local.get().get("refMarker"));
        assertEquals(300, collection.timeToLive.get().maxAgeSeconds);
        assertEquals("See more", collection.zoomInLink.get().text.get());
        final ImmutableList<Action> actions = collection.collectionActionList.get();
        // Position matters: the remove entry is first in the JSON array, and the list keeps that
        // order.
        assertEquals("removeFromContinueWatching", ((ChangeAction) actions.get(0)).api);
        assertEquals("t1", ((ChangeAction) actions.get(0)).parameters.get().get("titleId"));
        assertTrue(actions.get(1) instanceof NavigationalActionV2);
    }

    @Test
    public void dropsFieldWithUnknownActionTypeAndRejectsUnknownCollectionVersion() throws Exception {
        // Parses from a tree rather than a stream, covering the second parse entry point.
        final Collection collection = new Collection.Parser(JacksonCache.OBJECT_MAPPER).parse(JacksonCache.OBJECT_MAPPER.readTree(
                "{\"type\":\"tile\",\"version\":1,\"text\":\"Kids\",\"collectionActionList\":[{\"type\":\"play\",\"version\":1}]}"));
        assertTrue(collection instanceof Tile);
        assertEquals("Kids", collection.text.get());
        // The play action type has no parser, so the whole collectionActionList is absent while
        // text still parses.
        assertFalse(collection.collectionActionList.isPresent());
        try {
            new Collection.Parser(JacksonCache.OBJECT_MAPPER).parse(JacksonCache.OBJECT_MAPPER.readTree("{\"type\":\"tile\",\"version\":2}"));
            // AssertionError is not the caught type, so reaching this line fails the test.
            throw new AssertionError("a version 2 tile has no parser");
        } catch (final JsonContractException expected) {
            // ParserConstants lists collections at version 1 only
        }
    }
}
