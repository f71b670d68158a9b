/*
 * Checks that a refreshed live manifest may replace the one before it, and holds what goes with
 * those checks: the error types, the exception they are thrown in, and the live manifest settings.
 * validate walks the old and new stream lists side by side. It hands each failed check to fail,
 * which reports the error to the playback event reporter and then throws, so the first failure
 * ends the check. getPeriodIds lists the period ids of a multi-period stream index and needs no
 * instance. The settings come from one shared config instance.
 */
package com.amazon.avod.content.smoothstream.manifest;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.smoothstream.PeriodAwareStreamIndex;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Checks a refreshed live manifest against the one it replaces before the swap: it must have the
 * same streams (count and types, in order) and must not move a stream's live edge backwards.
 * A failed check is reported and thrown as an {@link InvalidManifestRefreshOperationException}.
 */
public class RefreshableManifestValidator {
    /**
     * Prefix of the reported error type; fail appends the ErrorType name, giving for example
     * InvalidManifestRefresh:STREAM_COUNT_CHANGED.
     */
    private static final String QOS_ERROR_TYPE = "InvalidManifestRefresh";

    private final PlaybackEventReporter mPlaybackEventReporter;
    private final VideoSpecification mVideoSpecification;

    public RefreshableManifestValidator(@Nonnull final PlaybackEventReporter playbackEventReporter,
            @Nonnull final ContentManagementEventBus contentEventBus,
            @Nonnull final VideoSpecification videoSpecification) {
        mPlaybackEventReporter = Preconditions.checkNotNull(playbackEventReporter, "playbackEventReporter");
        Preconditions.checkNotNull(contentEventBus, "contentEventBus");
        mVideoSpecification = Preconditions.checkNotNull(videoSpecification, "videoSpecification");
    }

    /**
     * Throws on the first failed check, and nothing is reported for the checks after it. Passing
     * means the same number of streams, the same type at each index, and at each index a stream
     * end equal to or later than before.
     */
    public void validate(@Nonnull final Manifest oldManifest, @Nonnull final Manifest newManifest,
            @Nonnull final ContentUrl contentUrl) throws InvalidManifestRefreshOperationException {
        final List<StreamIndex> oldStreams = oldManifest.getStreams();
        final List<StreamIndex> newStreams = newManifest.getStreams();
        // This check runs before the loop and fail throws, so the loop only runs when both lists
        // are the same size and newStreams.get(i) cannot go out of range.
        if (oldStreams.size() != newStreams.size()) {
            fail(ErrorType.STREAM_COUNT_CHANGED, String.format("stream count went from %d to %d",
                    oldStreams.size(), newStreams.size()), contentUrl);
        }
        for (int i = 0; i < oldStreams.size(); i++) {
            final StreamIndex oldStream = oldStreams.get(i);
            final StreamIndex newStream = newStreams.get(i);
            if (oldStream.getType() != newStream.getType()) {
                fail(ErrorType.STREAM_TYPE_CHANGED, String.format("stream %d went from %s to %s",
                        i, oldStream.getType(), newStream.getType()), contentUrl);
            }
            // An equal end time passes and only a strictly earlier one fails: an old end of
            // 10_000_000_000 ns and a new end of 9_000_000_000 ns gives LIVE_EDGE_MOVED_BACK.
            if (newStream.getStreamEndTimestampNanos() < oldStream.getStreamEndTimestampNanos()) {
                fail(ErrorType.LIVE_EDGE_MOVED_BACK, String.format("stream %d ends at %d ns, before the previous %d ns",
                        i, newStream.getStreamEndTimestampNanos(), oldStream.getStreamEndTimestampNanos()), contentUrl);
            }
        }
    }

    /**
     * Reports before throwing, so the error is recorded whether or not the caller catches the
     * exception; the detail string carries the title id and the content URL's session id.
     */
    private void fail(@Nonnull final ErrorType errorType, @Nonnull final String message, @Nonnull final ContentUrl contentUrl)
            throws InvalidManifestRefreshOperationException {
        mPlaybackEventReporter.reportError(QOS_ERROR_TYPE + ":" + errorType.name(), message,
                String.format("asin: %s, urlSetId: %s", mVideoSpecification.getTitleId(), contentUrl.getSessionId()));
        throw new InvalidManifestRefreshOperationException(errorType, message);
    }

    /**
     * @return the ids of the periods of a multi-period stream index; none for any other index.
     */
    @Nonnull
    public static List<String> getPeriodIds(@Nullable final StreamIndex streamIndex) {
        // A null index also fails instanceof, so null and single-period indexes both give an empty
        // list.
        if (!(streamIndex instanceof PeriodAwareStreamIndex)) {
            return ImmutableList.of();
        }
        final ImmutableList.Builder<String> ids = ImmutableList.builder();
        // Ids keep the order getPeriods returns them in, and duplicates are kept.
        for (final PeriodView.Period period : ((PeriodAwareStreamIndex) streamIndex).getPeriodView().getPeriods()) {
            ids.add(period.getId());
        }
        return ids.build();
    }

    /**
     * What was wrong with a refreshed manifest; a different set of streams cannot be played on,
     * a live edge that moved back may be a stale copy and is retried.
     */
    public enum ErrorType {
        STREAM_COUNT_CHANGED(true),
        STREAM_TYPE_CHANGED(true),
        LIVE_EDGE_MOVED_BACK(false);

        /**
         * Read through InvalidManifestRefreshOperationException.isFatal; it is true for both
         * stream-set changes and false for LIVE_EDGE_MOVED_BACK.
         */
        private final boolean mIsFatal;

        ErrorType(final boolean isFatal) {
            mIsFatal = isFatal;
        }
    }

    public static class InvalidManifestRefreshOperationException extends ContentException {
        private final ErrorType mErrorType;

        InvalidManifestRefreshOperationException(@Nonnull final ErrorType errorType, @Nonnull final String message) {
            // Every refresh failure is a MALFORMED_MANIFEST content error, and the ErrorType is
            // what tells them apart.
            super(ContentError.MALFORMED_MANIFEST, message);
            mErrorType = Preconditions.checkNotNull(errorType, "errorType");
        }

        @Nonnull
        public ErrorType getErrorType() {
            return mErrorType;
        }

        public boolean isFatal() {
            return mErrorType.mIsFatal;
        }
    }

    /**
     * Settings of live manifest checks.
     */
    public static class RefreshableManifestValidatorConfig extends MediaConfigBase {
        /**
         * Shared single instance that getInstance returns on every call.
         */
        private static final RefreshableManifestValidatorConfig INSTANCE = new RefreshableManifestValidatorConfig();

        /**
         * The getters below call getValue each time instead of keeping a copy, so they return
         * whatever the value is at the moment of the call. The second argument is the default,
         * true here.
         */
        private final ConfigurationValue<Boolean> mManifestFragmentContiguityValidationEnabled =
                newBooleanConfigValue("playback_manifestFragmentContiguityValidationEnabled", true);
        private final ConfigurationValue<Boolean> mPeriodViewDebugLogsEnabled =
                newBooleanConfigValue("playback_periodViewDebugLogsEnabled", false);
        private final ConfigurationValue<Float> mSlowManifestThresholdFactor =
                newFloatConfigValue("playback_liveSlowManifestThresholdFactor", 0.8f);
        /** Scales the update period to give the retry delay after a stale live manifest. */
        private final ConfigurationValue<Float> mManifestReDownloadFactor =
                newFloatConfigValue("playback_liveManifestReDownloadFactor", 0.5f);

        @Nonnull
        public static RefreshableManifestValidatorConfig getInstance() {
            return INSTANCE;
        }

        public boolean getManifestFragmentContiguityValidationEnabled() {
            return mManifestFragmentContiguityValidationEnabled.getValue();
        }

        public boolean isPeriodViewDebugLogsEnabled() {
            return mPeriodViewDebugLogsEnabled.getValue();
        }

        public float getSlowManifestThresholdFactor() {
            return mSlowManifestThresholdFactor.getValue();
        }

        public float getManifestReDownloadFactor() {
            return mManifestReDownloadFactor.getValue();
        }
    }
}
