/*
 * Checks Device parsing from a stream, covering string maps, enum-valued overrides and lists of
 * enums. Bad input is expected to stay contained. An unrecognised top-level field with nested
 * content is skipped, and an unknown enum value empties only its own field. A Customer with no IP
 * field instead fails the whole parse with JsonContractException.
 */
package com.amazon.atvplaybackresource;

import com.amazon.atvplaybackdevice.types.HdrFormat;
import com.amazon.atvplaybackdevice.types.Protocol;
import com.amazon.atvplaybackdevice.types.Resource;
import com.amazon.atvplaybackdevice.types.VideoQuality;
import com.amazon.avod.json.JacksonCache;
import com.amazon.avod.json.JacksonJsonFactoryCache;
import com.amazon.avod.util.json.JsonContractException;
import com.fasterxml.jackson.core.JsonParser;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class DeviceParserTest {
    /**
     * unknownField holds nested arrays and objects ahead of the overrides, so the parser must skip
     * a whole subtree to reach them.
     */
    private static final String DEVICE_JSON = "{"
            + "\"deviceTypeId\":\"A43PXU4ZN2AL1\",\"firmware\":\"fmw:28-app:3.0.351\",\"dsn\":\"d-123\","
            + "\"amazonDeviceId\":\"d-123\",\"rawDeviceId\":\"raw-123\",\"deviceModel\":\"Pixel 7\","
            + "\"playerAttributes\":{\"frameRates\":\"[24,25,30]\"},"
            + "\"unknownField\":{\"nested\":[1,2,{\"deep\":true}]},"
            + "\"deviceCapabilitiesOverrides\":{\"videoQualityOverride\":\"HD\",\"protocolOverride\":\"Https\","
            + "\"hdrFormatsOverride\":[\"Hdr10\",\"DolbyVision\"],\"protocolOverrideResources\":[\"SubtitleUrls\"],"
            + "\"frameRateOverride\":\"Unheard\",\"pdcsVersion\":2}"
            + "}";

    @Test
    public void parsesDeviceFromStream() throws Exception {
        final JsonParser parser = JacksonJsonFactoryCache.JSON_FACTORY.createParser(DEVICE_JSON);
        parser.nextToken();
        final Device device = new Device.Parser(JacksonCache.OBJECT_MAPPER).parse(parser);

        assertEquals("A43PXU4ZN2AL1", device.deviceTypeId);
        assertEquals("raw-123", device.rawDeviceId);
        assertEquals("Pixel 7", device.deviceModel.get());
        // frameRates stays the literal string "[24,25,30]"; map values are kept as text, not
        // parsed as JSON.
        assertEquals(ImmutableMap.of("frameRates", "[24,25,30]"), device.playerAttributes.get());
        final DeviceCapabilitiesOverrides overrides = device.deviceCapabilitiesOverrides.get();
        assertEquals(VideoQuality.HD, overrides.videoQualityOverride.get());
        assertEquals(Protocol.Https, overrides.protocolOverride.get());
        // Enum lists keep their JSON order.
        assertEquals(ImmutableList.of(HdrFormat.Hdr10, HdrFormat.DolbyVision), overrides.hdrFormatsOverride.get());
        assertEquals(ImmutableList.of(Resource.SubtitleUrls), overrides.protocolOverrideResources.get());
        assertEquals(Integer.valueOf(2), overrides.pdcsVersion.get());
        // An unknown enum value is a contract error of that field only: it is left out, the rest parses.
        assertFalse(overrides.frameRateOverride.isPresent());
    }

    @Test(expected = JsonContractException.class)
    public void customerWithoutRequiredIpIsRejected() throws Exception {
        // Has a session id, an encrypted id and a country but no IP, which is expected to be
        // enough for rejection.
        new Customer.Parser(JacksonCache.OBJECT_MAPPER).parse(JacksonCache.OBJECT_MAPPER.readTree(
                "{\"customerSessionId\":\"s-1\",\"encryptedCustomerId\":\"A2X\",\"currentCountry\":\"US\"}"));
    }
}
