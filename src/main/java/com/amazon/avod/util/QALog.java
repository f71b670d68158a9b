/*
 * A builder for one QA log line. newQALog fixes the event, addMetric and addMetricIf collect
 * metrics, and send formats the line and writes it. The QA setting is checked only in send, so
 * metrics are still collected while QA logging is disabled. send can be called more than once and
 * writes the current metrics each time.
 */
package com.amazon.avod.util;

import android.util.Log;

import com.amazon.avod.perf.internal.QASettings;
import com.google.common.base.Preconditions;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One structured log line for QA automation: an event and its metrics, written to logcat under
 * {@link #TAG} as "EVENT metric=value, ...". Nothing is written when the QA settings disable QA logs.
 */
public final class QALog {
    public static final String TAG = "AIV_QA";

    /**
     * Constant names are written verbatim into the log line, so renaming a constant changes the
     * text that readers of these logs match on.
     */
    public enum QAEvent {
        AUDIT_PING_ERROR, AUDIT_PING_SENT, BUFFERING_ENDED, BUFFERING_STARTED, CLICKSTREAM_EVENT,
        DOWNLOAD_ACQUIRE_LICENSE, DOWNLOAD_ERROR, DOWNLOAD_RELEASE_RIGHT_CALL_FAILURE, DOWNLOAD_RELEASE_RIGHT_CALL_SUCCESS,
        DOWNLOAD_RELEASE_RIGHT_QUEUED, DOWNLOAD_RELEASE_RIGHT_SENDING, DOWNLOAD_STATE_TRANSITION, FEATURE_ACTIVATION,
        FEATURE_DEACTIVATION, HEURISTIC_NETWORK_INFO_LOAD, HEURISTIC_NETWORK_INFO_SAVE, LOCATION_UPDATE, MEDIASYSTEM_INITIALIZE,
        PLAYBACK_ACQUIRE_LICENSE, PLAYBACK_AUDIO_BITRATE_CHANGED, PLAYBACK_AUDIO_CODEC_CHANGED, PLAYBACK_HEURISTICS_SETTINGS_DETAILS,
        PLAYBACK_HEURISTICS_SETTINGS_PARSE_ERROR, PLAYBACK_VIDEO_CODEC_CHANGED, PROFILER_FILE_REPORTER_OOM, PROFILER_STARTED,
        PROFILER_STOPPED, RENDERER_NOT_REUSED, RENDERER_REUSED, RENDERER_REUSE_NOT_SUPPORTED, SYNC_BEGIN, SYNC_FINISH,
        TOGGLE_QA_HOOKS, TRIGGER_CACHE_EXPIRY
    }

    public enum QAMetric {
        ACCURACY, API_VERSION, ASIN, AUDIT_PING_URL, BANDWIDTH, BANDWIDTH_STDEV, BUFFER_EVENT_TYPE, CACHE_EXPIRY_COMPLETED,
        CACHE_EXPIRY_REQUESTED, CAUSE, DATA, ENABLED, ERROR_CODE, ERROR_MESSAGE, EXPIRATION, FEATURE, FOURCC,
        INITIATED_BY_QA_HOOK, LATITUDE, LONGITUDE, METRIC, NEW_ADAPTATION_SET, NEW_QUALITY, NEW_STATE, NOTE,
        OLD_ADAPTATION_SET, OLD_QUALITY, OLD_STATE, OWNING_APPLICATION, PROVIDER, RENDERER_SCHEME, SUCCESS,
        SYNC_COMPONENT, TIMESTAMP, TITLE_ID
    }

    private final QAEvent mEvent;
    /**
     * Keeps first-insertion order for output. Adding a metric again replaces its value but keeps
     * its original position.
     */
    private final Map<QAMetric, Object> mMetrics = new LinkedHashMap<>();

    private QALog(@Nonnull final QAEvent event) {
        mEvent = Preconditions.checkNotNull(event, "event");
    }

    @Nonnull
    public static QALog newQALog(@Nonnull final QAEvent event) {
        return new QALog(event);
    }

    @Nonnull
    public QALog addMetric(@Nonnull final QAMetric metric, @Nullable final Object value) {
        // A null value is allowed and is printed as "null" by StringBuilder.
        mMetrics.put(Preconditions.checkNotNull(metric, "metric"), value);
        return this;
    }

    @Nonnull
    public QALog addMetricIf(final boolean condition, @Nullable final QAMetric metric, @Nullable final Object value) {
        // A null metric is tolerated only when the condition is false. When the condition is true,
        // addMetric's null check throws.
        return condition ? addMetric(metric, value) : this;
    }

    public void send() {
        if (QASettings.getInstance().isQALogDisabled()) {
            return;
        }
        // Gives, for example, "BUFFERING_STARTED ASIN=x, TIMESTAMP=5", or just "BUFFERING_STARTED"
        // when there are no metrics.
        final StringBuilder line = new StringBuilder(mEvent.name());
        // The first metric follows a space, and each later one follows a comma and a space.
        String separator = " ";
        for (final Map.Entry<QAMetric, Object> metric : mMetrics.entrySet()) {
            line.append(separator).append(metric.getKey().name()).append('=').append(metric.getValue());
            separator = ", ";
        }
        Log.i(TAG, line.toString());
    }
}
