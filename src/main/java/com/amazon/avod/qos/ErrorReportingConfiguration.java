/*
 * Maps a media exception to a QoS severity level by checking, in order: a configured set of
 * non-fatal HTTP codes, a fixed override table for the exception's error code, the same table for
 * a MediaException cause, and finally whether the error is retriable. The nested config class
 * supplies the HTTP code set from a semicolon-delimited config value, parsing it to integers once
 * and caching the result. It also exposes a flag for deduplicating fatal error events.
 */
package com.amazon.avod.qos;

import amazon.android.config.ConfigurationValue;

import android.util.Log;

import com.amazon.avod.media.error.DrmErrorCode;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.error.ServiceErrorCode;
import com.amazon.avod.media.error.StandardErrorCode;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.qos.metadata.QOSMetaData;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;

import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Helps decide the severity of errors and is responsible for holding
 * strategic configurations.
 */
public class ErrorReportingConfiguration {

    /**
     * Fixed severities for specific codes; codes absent from the map fall through to the cause
     * check and then to the retriable default.
     */
    private static final ImmutableMap<MediaErrorCode, Integer> SEVERITY_OVERRIDES;

    static {
        SEVERITY_OVERRIDES = ImmutableMap.<MediaErrorCode, Integer>builder()
            .put(StandardErrorCode.DATA_CONNECTION_UNAVAILABLE, 4)
            .put(StandardErrorCode.DISK_FULL, 3)
            .put(ServiceErrorCode.NO_AVAILABLE_DOWNLOAD_RIGHTS, 3)
            .put(ServiceErrorCode.NO_AVAILABLE_ONLINE_STREAMS, 3)
            .put(ServiceErrorCode.INVALID_GEO_IP, 3)
            .put(DrmErrorCode.LICENSE_EXPIRED, 3)
            .put(DrmErrorCode.LICENSE_EXPIRED_PLAYBACK_CLOCK, 3)
            .put(DrmErrorCode.LICENSE_EXPIRED_LICENSE_CLOCK, 3)
            .put(DrmErrorCode.PLAYREADY_HDCPFAIL, 3)
            .build();
    }

    public int getSeverityFor(MediaException exception, boolean isRetriable, int httpCode) {
        final Set<Integer> nonFatalHttpCodes = ErrorReportingConfig.getInstance().getNonFatalHttpCodes();
        // Checked first so that an HTTP code in the set yields ERROR_SEVERITY_HIGH even when the
        // error code has an entry in SEVERITY_OVERRIDES.
        if (nonFatalHttpCodes.contains(httpCode)) {
            // IMPORTANT: Do not change the order of the statements
            // We always want the config to override the hard coded mapping
            return QOSMetaData.ERROR_SEVERITY_HIGH;
        }
        final Integer exceptionSeverityOverride = SEVERITY_OVERRIDES.get(exception.getErrorCode().getExternalCode());
        if (exceptionSeverityOverride != null) {
            return exceptionSeverityOverride;
        }
        // if this is a media layer exception, we may find an exception severity override in its cause
        final Throwable cause = exception.getCause();
        // Only one level of cause is inspected; a MediaException nested deeper is not consulted.
        if ((cause != null) && (cause instanceof MediaException)) {
            final MediaException mediaException = ((MediaException) cause);
            final Integer causeSeverityOverride = SEVERITY_OVERRIDES.get(mediaException.getErrorCode().getExternalCode());
            if (causeSeverityOverride != null) {
                return causeSeverityOverride;
            }
        }
        // default behavior
        if (isRetriable) {
            // Default when no override matched: 3 for retriable errors, 2 otherwise.
            return QOSMetaData.ERROR_SEVERITY_HIGH;
        } else {
            return QOSMetaData.ERROR_SEVERITY_FATAL;
        }
    }

    static class ErrorReportingConfig extends MediaConfigBase {
        private final ConfigurationValue<Set<String>> mNonFatalHttpCodes =
                newSemicolonDelimitedStringSetConfigurationValue("playback_nonFatalHttpCodes", "260");
        /**
         * Null until the first getNonFatalHttpCodes call, then holds the parsed set for the life
         * of the singleton, so later changes to the config value are not seen.
         */
        private Set<Integer> mCachedNonFatalHttpCodes;
        /**
         * Read fresh on each shouldDedupeFatalErrorEvents call, unlike the cached HTTP code set.
         */
        private final ConfigurationValue<Boolean> mShouldDedupeFatalErrorEvents = newBooleanConfigValue("playback_dedupeFatalQosErrorEvents", true);

        private static class SingletonHolder {
            /**
             * Created the first time getInstance runs, through the holder class's initialization.
             */
            private static ErrorReportingConfig INSTANCE = new ErrorReportingConfig();
        }

        static ErrorReportingConfig getInstance() {
            return SingletonHolder.INSTANCE;
        }

        public ErrorReportingConfig() {
        }

        @Nonnull
        public Set<Integer> getNonFatalHttpCodes() {
            if (mCachedNonFatalHttpCodes == null) {
                final Set<String> nonFatalStringHttpCodes = mNonFatalHttpCodes.getValue();
                final Set<Integer> nonFatalIntegerHttpCodes = Sets.newHashSet();
                // The try wraps the whole loop, so the first unparsable entry stops parsing. Codes
                // added before it are kept and cached, and since set iteration order is not
                // defined, which ones those are is not fixed.
                try {
                    for (final String httpCode : nonFatalStringHttpCodes) {
                        nonFatalIntegerHttpCodes.add(Integer.parseInt(httpCode));
                    }
                } catch (final NumberFormatException exception) {
                    // should never happen, but to be safe, log a wtf in case there is an anomaly
                    Log.wtf("ErrorReportingConfig", exception);
                }
                // Cached even if empty or partial, so later calls skip parsing.
                mCachedNonFatalHttpCodes = nonFatalIntegerHttpCodes;
            }
            return mCachedNonFatalHttpCodes;
        }

        public boolean shouldDedupeFatalErrorEvents() {
            return mShouldDedupeFatalErrorEvents.getValue();
        }
    }
}
