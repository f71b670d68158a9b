/*
 * Round-trips the release service types. It parses a results map keyed by title id, then generates
 * a release request and compares its exact JSON text.
 */
package com.amazon.av.clientdownloadservice;

import com.amazon.avod.json.JacksonCache;
import com.amazon.avod.json.JacksonJsonFactoryCache;
import com.fasterxml.jackson.core.JsonParser;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class ReleaseOutputParserTest {
    @Test
    public void parsesReleaseResponseAndWritesReleaseRequest() throws Exception {
        final JsonParser parser = JacksonJsonFactoryCache.JSON_FACTORY.createParser(
                "{\"results\":{\"amzn1.dv.gti.1\":{\"status\":\"SUCCESS\"},"
                        + "\"amzn1.dv.gti.2\":{\"status\":\"FAILURE\",\"errorCode\":\"SOME_SERVER_CODE\"},"
                        + "\"amzn1.dv.gti.3\":null}}");
        parser.nextToken();
        final ReleaseOutput output = new ReleaseOutput.Parser(JacksonCache.OBJECT_MAPPER).parse(parser);

        assertEquals(2, output.results.get().size());
        assertEquals(ResponseStatusType.SUCCESS, output.results.get().get("amzn1.dv.gti.1").status.get());
        final DownloadReleaseStatus failed = output.results.get().get("amzn1.dv.gti.2");
        assertEquals(ResponseStatusType.FAILURE, failed.status.get());
        // SOME_SERVER_CODE is expected to be unrecognised, so errorCode is absent while status
        // still parses.
        assertFalse(failed.errorCode.isPresent());

        // The builders expose public fields, which are set directly before build.
        final OnDeviceDownloadToRemove.Builder title = new OnDeviceDownloadToRemove.Builder();
        title.titleId = "amzn1.dv.gti.1";
        title.ownerApplication = OwnerApplicationType.KFT_ANDROID;
        final ReleaseInput.Builder input = new ReleaseInput.Builder();
        input.titles = com.google.common.collect.ImmutableList.of(title.build());
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // try-with-resources closes the generator, flushing its buffer into out before the bytes
        // are read.
        try (com.fasterxml.jackson.core.JsonGenerator generator = JacksonJsonFactoryCache.JSON_FACTORY.createGenerator(out)) {
            new ReleaseInput.Generator().generate(input.build(), generator);
        }
        // Exact string match, so field order and the absence of whitespace are part of the
        // expectation.
        assertEquals("{\"titles\":[{\"titleId\":\"amzn1.dv.gti.1\",\"ownerApplication\":\"KFT_ANDROID\"}]}",
                new String(out.toByteArray(), StandardCharsets.UTF_8));
    }
}
