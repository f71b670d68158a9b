/*
 * Holds one live tracking event, deserialized by Jackson through Builder. Builder's startTime
 * method turns a period string such as PT1M30.5S into a millisecond offset as the value is read.
 * LiveBeacons later filters events by their event type and builds a beacon for each of their URLs
 * at that offset.
 */
package com.amazon.avod.ads.api.livetracking;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@JsonDeserialize(builder = TrackingEvents.Builder.class)
@JsonIgnoreProperties(ignoreUnknown = true)
class TrackingEvents {

    private final List<BeaconUrls> mBeaconUrls;
    private double mDurationInSeconds;
    private String mEventType;
    private long mStartTimeInMilliseconds;

    @Nullable
    public List<BeaconUrls> getBeaconUrls() {
        return mBeaconUrls;
    }

    public double getDurationInSeconds() {
        return mDurationInSeconds;
    }

    @Nullable
    public String getEventType() {
        return mEventType;
    }

    public long getStartTimeInMilliseconds() {
        return mStartTimeInMilliseconds;
    }

    private TrackingEvents(final Builder builder) {
        mBeaconUrls = builder.mBeaconUrls;
        mDurationInSeconds = builder.mDurationInSeconds;
        mEventType = builder.mEventType;
        mStartTimeInMilliseconds = builder.mStartTimeInMilliseconds;
    }

    @JsonPOJOBuilder(withPrefix = "")
    public static class Builder {
        private List<BeaconUrls> mBeaconUrls;
        private double mDurationInSeconds;
        private String mEventType;
        private long mStartTimeInMilliseconds;

        /**
         * PERIOD_UNITS, PERIOD_UNIT_MULTIPLYER and PERIOD_UNITS_IS_TIME are parallel arrays read
         * with the same index, so they must keep the same length and order. M appears twice: as
         * months before the T and as minutes after it. Years and months are fixed at 365 and 30
         * days.
         */
        private static String[] PERIOD_UNITS = {"Y", "M", "W", "D", "H", "M", "S"};
        private static long[] PERIOD_UNIT_MULTIPLYER = {TimeUnit.DAYS.toMillis(1) * 365, TimeUnit.DAYS.toMillis(1) * 30, TimeUnit.DAYS.toMillis(1) * 7,
                TimeUnit.DAYS.toMillis(1), TimeUnit.HOURS.toMillis(1), TimeUnit.MINUTES.toMillis(1), TimeUnit.SECONDS.toMillis(1)};
        private static boolean[] PERIOD_UNITS_IS_TIME = {false, false, false, false, true, true, true};


        public Builder() {
        }

        public Builder beaconUrls(@Nullable final List<BeaconUrls> beaconUrls) {
            mBeaconUrls = beaconUrls;
            return this;
        }

        public Builder durationInSeconds(double durationInSeconds) {
            mDurationInSeconds = durationInSeconds;
            return this;
        }

        /**
         * The JSON key is startTime, but only the converted millisecond value is kept; any
         * exception from the conversion aborts deserialization of this event.
         */
        public Builder startTime(@Nonnull final String startTime) {
            mStartTimeInMilliseconds = convertStartTimeToMilliseconds(startTime);
            return this;
        }

        long convertStartTimeToMilliseconds(@Nonnull String startTime) {
            Preconditions.checkNotNull(startTime, "startTime");
            Preconditions.checkArgument(startTime.contains("P") && startTime.contains("T"),
                    "startTime is expected to contain \"P\" and \"T\"");
            String timeDateSplitter = "T";

            long timeInMilliseconds = 0;

            // Both parts assume P comes before T; for P1DT2H the date part is 1D and the time part
            // is 2H.
            String dateSubstring = startTime.substring(startTime.indexOf("P") + 1, startTime.indexOf(timeDateSplitter));
            String timeSubString = startTime.substring(startTime.indexOf(timeDateSplitter) + 1);

            for (int i = 0; i < PERIOD_UNITS.length; i++) {
                String subStringTobeSearchedForUnit = PERIOD_UNITS_IS_TIME[i] ? timeSubString : dateSubstring;
                // Only the first occurrence of each unit letter in its part is used; a unit that
                // is not present adds nothing.
                int unitIndexInPeriod = subStringTobeSearchedForUnit.indexOf(PERIOD_UNITS[i]);
                if (unitIndexInPeriod >= 0) {
                    // The character just before the letter is taken as part of the number, then
                    // the walk extends left over digits and dots until it reaches another
                    // character or index 0.
                    int startIndexInPeriod = unitIndexInPeriod - 1;
                    while (startIndexInPeriod > 0) {
                        if (subStringTobeSearchedForUnit.charAt(startIndexInPeriod - 1) == '.' || (subStringTobeSearchedForUnit.charAt(startIndexInPeriod - 1) >= '0'
                                && subStringTobeSearchedForUnit.charAt(startIndexInPeriod - 1) <= '9')) {
                            startIndexInPeriod--;
                        } else {
                            break;
                        }
                    }
                    // Tracing PT1M30.5S: the time part is 1M30.5S, M gives 1 × 60000, and S walks
                    // back to 30.5, giving 30500, for 90500 ms in total; the cast to long drops
                    // any fractional millisecond.
                    timeInMilliseconds += (long) (Double.parseDouble(subStringTobeSearchedForUnit.substring(startIndexInPeriod, unitIndexInPeriod)) *
                            PERIOD_UNIT_MULTIPLYER[i]);
                }
            }
            return timeInMilliseconds;
        }

        public Builder eventType(@Nullable String eventType) {
            mEventType = eventType;
            return this;
        }

        public TrackingEvents build() {
            return new TrackingEvents(this);
        }
    }
}
