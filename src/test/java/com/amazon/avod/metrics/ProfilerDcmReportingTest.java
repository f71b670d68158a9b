/*
 * Wires the static Profiler to a DCMReporter over a DcmCleanServiceMetricsCollector that writes
 * into an in-memory MetricsFactory. Each recorded event becomes a string in mRecorded. One test
 * reports a timer and a counter and checks each is recorded once, at NORMAL priority under
 * ATVAndroid, with the version, household, vcr, program-name and orientation pivots. The other
 * checks that a timer with a negative duration records nothing. setUp sets the Profiler up fresh
 * and tearDown resets it, since its listeners live in static state.
 */
package com.amazon.avod.metrics;

import static org.junit.Assert.assertEquals;

import amazon.android.config.ConfigRegistry;

import android.app.Application;

import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.SimpleTimerMetric;
import com.amazon.avod.perf.TimerMetric;
import com.amazon.avod.perf.internal.DCMReporter;
import com.amazon.avod.util.display.metrics.ConfigurationCache;
import com.amazon.client.metrics.common.Channel;
import com.amazon.client.metrics.common.MetricEvent;
import com.amazon.client.metrics.common.MetricsFactory;
import com.amazon.client.metrics.common.Priority;

import com.google.common.collect.ImmutableList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * Profiler -> DCMReporter -> DcmCleanServiceMetricsCollector -> device metrics factory.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProfilerDcmReportingTest {
    /**
     * Each entry is the priority followed by the event's string form, which is the shape the
     * assertions compare against.
     */
    private final List<String> mRecorded = new ArrayList<>();

    private final MetricsFactory mFactory = new MetricsFactory() {
        @Override
        public MetricEvent createMetricEvent(final String program, final String source) {
            return new MetricEvent(program, source);
        }

        @Override
        public void record(final MetricEvent event, final Priority priority) {
            // The two-argument record forwards with the ANONYMOUS channel. The channel never
            // reaches the recorded string.
            record(event, priority, Channel.ANONYMOUS);
        }

        @Override
        public void record(final MetricEvent event, final Priority priority, final Channel channel) {
            mRecorded.add(priority + " " + event);
        }

        @Override
        public String getSessionID() {
            return "session";
        }
    };

    @Before
    public void setUp() {
        ConfigRegistry.getInstance().initialize(RuntimeEnvironment.getApplication());
        ConfigurationCache.getInstance().initialize(RuntimeEnvironment.getApplication());
        // "1.0" and "Kids" show up as the appVersion and programName pivots in the recorded
        // events.
        final DcmCleanServiceMetricsCollector collector = new DcmCleanServiceMetricsCollector(mFactory,
                DcmConfiguration.getInstance(), ConfigurationCache.getInstance(), "1.0", "Kids", false);
        // Set up before the listener is added, so the DCMReporter is attached to a fresh Profiler.
        Profiler.initializeForTesting();
        Profiler.addListener(new DCMReporter(collector));
    }

    @After
    public void tearDown() {
        // Without this reset the DCMReporter added in setUp would stay attached into the next
        // test.
        Profiler.resetForTesting();
    }

    @Test
    public void timersAndCountersAreRecordedUnderTheDefaultProgramWithPivots() {
        // Start 0 and duration 250 ms are recorded as Metric=250.0.
        Profiler.reportTimerMetric(new SimpleTimerMetric("AppStart", 0, 250));
        // A single increment is recorded as Counter=1.0.
        Profiler.incrementCounter("Crash");

        assertEquals(2, mRecorded.size());
        // The alternate program name is off by default, so each metric is recorded once.
        assertEquals("NORMAL ATVAndroid/AppStart {Metric=250.0, appVersion=1.0, householdRole=NoData, vcrPivot=NoData, "
                + "programName=Kids, orientationAndSwdp=" + ConfigurationCache.getInstance().getPmetPivotString() + "}",
                mRecorded.get(0));
        assertEquals("NORMAL ATVAndroid/Crash {Counter=1.0, appVersion=1.0, householdRole=NoData, vcrPivot=NoData, "
                + "programName=Kids, orientationAndSwdp=" + ConfigurationCache.getInstance().getPmetPivotString() + "}",
                mRecorded.get(1));
    }

    @Test
    public void negativeDurationIsNotRecorded() {
        // Same name and type list as the valid timer above, so the -1 ms duration is the only
        // difference.
        Profiler.reportTimerMetric(new TimerMetric() {
            @Override
            public long getStartTimeMillis() {
                return 0;
            }

            @Override
            public long getDurationMillis() {
                return -1;
            }

            @Override
            public String getName() {
                return "AppStart";
            }

            @Override
            public ImmutableList<String> getTypeList() {
                return ImmutableList.of("Metric");
            }
        });

        // The negative duration yields no recorded event at all.
        assertEquals(0, mRecorded.size());
    }
}
