/*
 * Defines the exception raised for content failures, pairing an internal ContentError with an
 * optional failover source, HTTP status, download statistics and a pre-cache flag. Every
 * constructor chains down to the eight-argument one. That constructor hands the error, message,
 * cause and URL to MediaException and keeps the rest in final fields of its own. Each ContentError
 * constant carries the external MediaErrorCode reported for it, defaulting to
 * StandardErrorCode.CONTENT_ERROR when none is given.
 */
package com.amazon.avod.content;

import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.amazon.avod.media.error.DrmErrorCode;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.error.ServiceErrorCode;
import com.amazon.avod.media.error.StandardErrorCode;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.error.MediaInternalErrorCode;

import java.net.URL;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * All added fields are final and set once in the constructor, so an instance's extra data does not
 * change after it is created.
 */
public class ContentException extends MediaException {

    /**
     * Status code used to mark a timeout error.
     */
    public static final int TIMEOUT_STATUS_CODE = -2;

    /**
     * Changing this value makes previously serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = -2257576882496994497L;

    /**
     * Left null by every constructor except the two that take failoverSource explicitly.
     */
    private final String mFailoverSource;

    /** HTTP status code received for the download URL */
    private final int mStatusCode;

    /** Download statistics for the failed request */
    @Nullable
    private final DownloadStatistics mDownloadStatistics;

    /** Whether the error occurred during pre-caching */
    private final boolean mIsPreCache;

    /**
     * The (String) cast selects the (ContentError, String) overload, since a bare null would also
     * match the (ContentError, Throwable) one.
     */
    public ContentException(@Nonnull final ContentError error) {
        this(error, (String)null);
    }

    /**
     * Files the message as UNKNOWN_ERROR, whose external code is StandardErrorCode.CONTENT_ERROR
     * through the enum's no-argument constructor.
     */
    public ContentException(@Nullable final String debugMessage) {
        this(ContentError.UNKNOWN_ERROR, debugMessage);
    }

    public ContentException(@Nonnull final ContentError error, @Nullable final String debugMessage) {
        this(error, debugMessage, null);
    }

    /**
     * The pre-cache forms pass -1 as status and null for cause, URL, failover source and
     * statistics; the other short constructors do the same with isPreCache false.
     */
    public ContentException(@Nonnull final ContentError error, @Nullable final String debugMessage, final boolean isPreCache) {
        this(error, debugMessage, null, null, null, -1, null, isPreCache);
    }

    public ContentException(@Nonnull final ContentError error, final boolean isPreCache) {
        this(error, (String)null, null, null, null, -1, null, isPreCache);
    }

    public ContentException(@Nonnull final ContentError error, @Nullable final Throwable cause) {
        this(error, null, cause);
    }

    public ContentException(@Nonnull final ContentError error, @Nullable final Throwable cause, @Nullable final URL url) {
        this(error, null, cause, url);
    }

    public ContentException(@Nonnull final ContentError error, @Nullable final String debugMessage, @Nullable final Throwable cause) {
        this(error, debugMessage, cause, null);
    }

    public ContentException(@Nonnull final ContentError error, @Nullable final String debugMessage, @Nullable final Throwable cause,
                            @Nullable final URL url) {
        this(error, debugMessage, cause, url, null, -1, null);
    }

    public ContentException(@Nullable final ContentError error, @Nullable final String debugMessage, @Nullable final Throwable cause,
                            @Nullable final URL url, final boolean isPreCache) {
        this(error, debugMessage, cause, url, null, -1, null, isPreCache);
    }

    /**
     * Full form without the pre-cache flag, which is passed on as false.
     */
    public ContentException(@Nullable final ContentError error, @Nullable final String debugMessage, @Nullable final Throwable cause,
                            @Nullable final URL url, @Nullable final String failoverSource,
                            final int statusCode, @Nullable final DownloadStatistics downloadStatistics) {
        this(error, debugMessage, cause, url, failoverSource, statusCode, downloadStatistics, false);
    }

    public ContentException(@Nullable final ContentError error, @Nullable final String debugMessage, @Nullable final Throwable cause,
                            @Nullable final URL url, @Nullable final String failoverSource,
                            final int statusCode, @Nullable final DownloadStatistics downloadStatistics, final boolean isPreCache) {
        // The superclass keeps error, message, cause and URL; getErrorCode and toString read them
        // back from it.
        super(error, debugMessage, cause, url);
        mFailoverSource = failoverSource;
        mStatusCode = statusCode;
        mDownloadStatistics = downloadStatistics;
        mIsPreCache = isPreCache;
    }

    /**
     * Narrows the stored code back to ContentError; every constructor here passes a ContentError
     * (or null) to the superclass.
     */
    @Override
    public ContentError getErrorCode() {
        return (ContentError) super.getErrorCode();
    }

    @Nullable
    public String getFailoverSource() {
        return mFailoverSource;
    }

    /**
     * Returns -1 when the exception was built by a constructor without a status argument;
     * TIMEOUT_STATUS_CODE (-2) stays distinct from that default.
     */
    public int getStatusCode() {
        return mStatusCode;
    }

    public boolean isPreCache() {
        return mIsPreCache;
    }

    @Nullable
    public DownloadStatistics getDownloadStatistics() {
        return mDownloadStatistics;
    }

    /**
     * Final, so subclasses keep the format "<superclass text> | URL: <url>".
     */
    @Override
    public final String toString() {
        return String.format("%s | URL: %s", super.toString(), getUrl());
    }

    /**
     * Internal content errors, each mapped to an external media error code.
     */
    public enum ContentError implements MediaInternalErrorCode {
        // @formatter:off
        LICENSE_MISSING(DrmErrorCode.OFFLINE_LICENSE_MISSING),
        CDN_ERROR(StandardErrorCode.CDN_ERROR),
        NETWORK_ERROR(StandardErrorCode.NETWORK_ERROR),
        SERVICE_ERROR(ServiceErrorCode.SERVICE_ERROR),
        /**
         * Several constants share ServiceErrorCode.SERVICE_ERROR, so the external code alone does
         * not tell them apart; toReportableString keeps the constant name for that.
         */
        MALFORMED_MANIFEST(ServiceErrorCode.SERVICE_ERROR),
        LIVE_STALE_MANIFEST(ServiceErrorCode.SERVICE_ERROR),
        DISK_ERROR(StandardErrorCode.DISK_IO_ERROR),
        OVERLAPPING_FRAGMENT(StandardErrorCode.OVERLAPPING_FRAGMENT),
        LOW_MEMORY_ERROR(StandardErrorCode.LOW_MEMORY_ERROR),
        MEMORY_ACCESS_ERROR(StandardErrorCode.MEMORY_ACCESS_ERROR),
        DISK_FULL(StandardErrorCode.DISK_FULL),
        FILE_MISSING(StandardErrorCode.FILE_MISSING),
        INVALID_CONTENT_LENGTH(ServiceErrorCode.URL_ERROR),
        DOWNLOAD_NOT_OWNED(ServiceErrorCode.DOWNLOAD_NOT_OWNED),
        STREAMING_NOT_OWNED(ServiceErrorCode.SERVICE_ERROR),
        NO_AVAILABLE_ONLINE_STREAMS(ServiceErrorCode.NO_AVAILABLE_ONLINE_STREAMS),
        NO_AVAILABLE_DOWNLOAD_RIGHTS(ServiceErrorCode.NO_AVAILABLE_DOWNLOAD_RIGHTS),
        INVALID_GEO_IP(ServiceErrorCode.INVALID_GEO_IP),
        TEMPORARILY_UNAVAILABLE(ServiceErrorCode.TEMPORARILY_UNAVAILABLE),
        SERVICE_CALL_LOAD_SHED(ServiceErrorCode.SERVICE_ERROR),
        DATA_CONNECTION_UNAVAILABLE_ERROR(StandardErrorCode.DATA_CONNECTION_UNAVAILABLE),
        /**
         * UNKNOWN_ERROR and SESSION_BEGIN_FAILED use the no-argument constructor and so report
         * StandardErrorCode.CONTENT_ERROR, the same as HEURISTICS_CANCELLATION.
         */
        UNKNOWN_ERROR,
        SESSION_BEGIN_FAILED,
        CANNOT_GET_SAMPLE_ENCRYPTION_INFO(StandardErrorCode.SAMPLE_ERROR),
        SAMPLE_TOO_LARGE(StandardErrorCode.SAMPLE_ERROR),
        CANNOT_WRITE_ADAPTED_SAMPLE(StandardErrorCode.SAMPLE_ERROR),
        INVALID_BASE64_DATA(StandardErrorCode.DECRYPTION_FAILURE),
        UNKNOWN_AUDIO_TRACK(StandardErrorCode.MANIFEST_ERROR),
        ERROR_LOADING_NATIVE_LIBRARIES(StandardErrorCode.NATIVE_PLAYBACK_ERROR),
        FAILED_TO_PARSE_MANIFEST(StandardErrorCode.MANIFEST_ERROR),
        RETRY_STOP(ServiceErrorCode.SERVICE_ERROR),
        VIDEOSTREAM_BOUNDARY_NOT_IN_RANGE(StandardErrorCode.SAMPLE_ERROR),
        HTTP_PROXY_ERROR(ServiceErrorCode.HTTP_PROXY_ERROR),
        GAME_BLACKOUT(ServiceErrorCode.GAME_BLACKOUT),
        CANNOT_GET_PROTECTION_HEADER(ServiceErrorCode.SERVICE_ERROR),
        HEURISTICS_CANCELLATION(StandardErrorCode.CONTENT_ERROR),
        ;
        // @formatter:on

        private final MediaErrorCode mExternalError;

        ContentError() {
            this(StandardErrorCode.CONTENT_ERROR);
        }

        ContentError(final MediaErrorCode mediaErrorCode) {
            mExternalError = mediaErrorCode;
        }

        @Override
        public MediaErrorCode getExternalCode() {
            return mExternalError;
        }

        @Override
        @Nonnull
        public String toReportableString() {
            // For example, DISK_FULL yields "ContentError:DISK_FULL".
            return String.format("ContentError:%s", name());
        }
    }
}
