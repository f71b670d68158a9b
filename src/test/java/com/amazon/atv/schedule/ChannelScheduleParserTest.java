/*
 * Checks schedule and linear-restriction parsing from Jackson trees. Epoch-second times become
 * Dates with fractional seconds kept, and an unrecognised timezone leaves only that field absent.
 * Restriction enums and nested PIN metadata are read.
 */
package com.amazon.atv.schedule;

import com.amazon.atv.parentalcontrols.GetLinearRestrictionsResponse;
import com.amazon.atv.parentalcontrols.LinearRestrictionType;
import com.amazon.atv.parentalcontrols.RestrictedProgram;
import com.amazon.avod.json.JacksonCache;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

public class ChannelScheduleParserTest {
    @Test
    public void parsesScheduleAndLinearRestrictions() throws Exception {
        final ChannelSchedule schedule = new ChannelSchedule.Parser(JacksonCache.OBJECT_MAPPER).parse(
                JacksonCache.OBJECT_MAPPER.readTree("{\"channelID\":\"ch1\",\"scheduled\":[{\"titleId\":\"t1\","
                        + "\"time\":{\"startTime\":1600000000,\"endTime\":1600003600.5,\"timezone\":\"PST\"}}]}"));
        final ScheduleTime time = schedule.scheduled.get().get(0).time.get();
        // 1600000000 seconds times 1000 gives 1600000000000 ms.
        assertEquals(1600000000000L, time.startTime.get().getTime());
        // 1600003600.5 seconds keeps its half second as 1600003600500 ms, so the value is not
        // truncated to whole seconds.
        assertEquals(1600003600500L, time.endTime.get().getTime());
        // a zone the app does not know is reported and left out
        assertFalse(time.timezone.isPresent());

        final GetLinearRestrictionsResponse restrictions = new GetLinearRestrictionsResponse.Parser(JacksonCache.OBJECT_MAPPER)
                .parse(JacksonCache.OBJECT_MAPPER.readTree("{\"programs\":[{\"identifiers\":[\"t1\"],"
                        + "\"restriction\":{\"reason\":\"TIME_RESTRICTED_RATING\",\"type\":\"PIN_REQUIRED\"}}],"
                        + "\"metadata\":{\"customerPin\":{\"length\":5}}}"));
        final RestrictedProgram program = restrictions.programs.get().get(0);
        // The JSON has no startTime, and the field is a plain null rather than an absent Optional,
        // unlike the other members read here.
        assertNull(program.startTime);
        assertEquals(LinearRestrictionType.PIN_REQUIRED, program.restriction.get().type);
        assertEquals(Integer.valueOf(5), restrictions.metadata.get().customerPin.get().length.get());
    }
}
