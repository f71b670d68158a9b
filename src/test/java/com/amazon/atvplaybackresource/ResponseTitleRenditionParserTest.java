/*
 * Checks ResponseTitleRendition parsing from a stream. Numbers take their declared type, and
 * nested time-shift flags, audit pings and entitlement fields are read. The rights exception is
 * built as a subclass chosen from its error code.
 */
package com.amazon.atvplaybackresource;

import com.amazon.atvplaybackresource.types.EntitlementType;
import com.amazon.avod.json.JacksonCache;
import com.amazon.avod.json.JacksonJsonFactoryCache;
import com.fasterxml.jackson.core.JsonParser;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ResponseTitleRenditionParserTest {
    @Test
    public void parsesEntitlementPingsTimeShiftAndNotOwnedRightsError() throws Exception {
        final JsonParser parser = JacksonJsonFactoryCache.JSON_FACTORY.createParser(
                "{\"titleId\":\"amzn1.dv.gti.1\",\"contentId\":\"c1\",\"liveLookbackSec\":7200,"
                        + "\"auditPings\":[{\"adReportingAgency\":\"agency\",\"url\":\"https://ping.test/a\"}],"
                        + "\"timeShift\":{\"pause\":{\"enabled\":true},\"forward\":{\"enabled\":\"no\"}},"
                        + "\"selectedEntitlement\":{\"isRentalClockStarted\":false,\"rentalTermHoursToPlayback\":48,"
                        + "\"rightsException\":{\"errorCode\":\"PRS.NoRights.NotOwned\",\"message\":\"not owned\"}}}");
        parser.nextToken();
        final ResponseTitleRendition rendition = new ResponseTitleRendition.Parser(JacksonCache.OBJECT_MAPPER).parse(parser);

        assertEquals("amzn1.dv.gti.1", rendition.titleId.get());
        // 7200 is read as a Long, so the comparison must use Long.valueOf.
        assertEquals(Long.valueOf(7200), rendition.liveLookbackSec.get());
        assertEquals("https://ping.test/a", rendition.auditPings.get().get(0).url.get());
        assertTrue(rendition.timeShift.get().pause.get().enabled.get());
        // a bad value drops only that field
        assertFalse(rendition.timeShift.get().forward.get().enabled.isPresent());
        final SelectedEntitlement entitlement = rendition.selectedEntitlement.get();
        assertEquals(Integer.valueOf(48), entitlement.rentalTermHoursToPlayback.get());
        // The JSON has no entitlementType, so it is absent; the explicit type argument on
        // transform only fixes the element type for the check.
        assertFalse(entitlement.entitlementType.<EntitlementType>transform(e -> e).isPresent());
        final PRSException rightsException = entitlement.rightsException.get();
        // The error code PRS.NoRights.NotOwned is expected to select PRSOwnershipException.
        assertTrue(rightsException instanceof PRSOwnershipException);
        assertEquals("not owned", rightsException.message.get());
    }
}
