// Stand-in for the Bolt HTTP client library (com.amazon.bolthttp): callbacks at the points of a
// request's run, and the events they carry. Only the members the app calls.
package com.amazon.bolthttp;

import com.amazon.avod.media.downloadservice.DownloadStatistics;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class EventListener {

    public static final EventListener NO_OP_LISTENER = new EventListener() {
    };

    public void onExecutionStart(@Nonnull final Request<?> request) {
    }

    public void onNetworkConnectionEvent(@Nonnull final NetworkConnectionEvent event, @Nonnull final Request<?> request) {
    }

    public void onNetworkEvent(@Nonnull final NetworkEvent event, @Nonnull final Request<?> request) {
    }

    public void onResponseHandlerEvent(@Nonnull final ResponseHandlerEvent event, @Nonnull final Request<?> request) {
    }

    public void onExecutionCompleteEvent(@Nonnull final ExecutionCompleteEvent event, @Nonnull final Request<?> request) {
    }

    /** One network attempt: its outcome, number and length. */
    public static final class NetworkEvent {
        public enum State { SUCCESS, FAILURE }

        private final State mState;
        private final int mAttemptCount;
        private final long mAttemptDurationMillis;
        @Nullable private final Exception mException;

        public NetworkEvent(@Nonnull final State state, final int attemptCount, final long attemptDurationMillis,
                @Nullable final Exception exception) {
            mState = state;
            mAttemptCount = attemptCount;
            mAttemptDurationMillis = attemptDurationMillis;
            mException = exception;
        }

        @Nonnull public State getState() { return mState; }
        public int getAttemptCount() { return mAttemptCount; }
        public long getAttemptDurationMillis() { return mAttemptDurationMillis; }
        @Nullable public Exception getException() { return mException; }
    }

    /** The time one phase of a network attempt took. */
    public static final class NetworkConnectionEvent {
        public enum State { DNS_LOOKUP_ONLY, CONNECTION_SETUP_ONLY, REQUEST_SEND_ONLY, RESPONSE_FIRST_BYTE, RESPONSE_LAST_BYTE }

        private final State mState;
        private final long mAttemptDurationMillis;

        public NetworkConnectionEvent(@Nonnull final State state, final long attemptDurationMillis) {
            mState = state;
            mAttemptDurationMillis = attemptDurationMillis;
        }

        @Nonnull public State getState() { return mState; }
        public long getAttemptDurationMillis() { return mAttemptDurationMillis; }
    }

    /** One run of the response handler. */
    public static final class ResponseHandlerEvent {
        public enum State { SUCCESS, FAILURE }

        private final State mState;
        private final int mAttemptCount;
        private final long mAttemptDurationMillis;
        @Nullable private final Exception mException;

        public ResponseHandlerEvent(@Nonnull final State state, final int attemptCount, final long attemptDurationMillis,
                @Nullable final Exception exception) {
            mState = state;
            mAttemptCount = attemptCount;
            mAttemptDurationMillis = attemptDurationMillis;
            mException = exception;
        }

        @Nonnull public State getState() { return mState; }
        public int getAttemptCount() { return mAttemptCount; }
        public long getAttemptDurationMillis() { return mAttemptDurationMillis; }
        @Nullable public Exception getException() { return mException; }
    }

    /** The end of a request's whole run, over all attempts. */
    public static final class ExecutionCompleteEvent {
        public enum State { SUCCESS, FAILURE }

        private final State mState;
        private final long mExecutionDurationMillis;
        private final DownloadStatistics mDownloadStatistics;
        @Nullable private final Exception mFailureCause;

        public ExecutionCompleteEvent(@Nonnull final State state, final long executionDurationMillis,
                @Nonnull final DownloadStatistics downloadStatistics, @Nullable final Exception failureCause) {
            mState = state;
            mExecutionDurationMillis = executionDurationMillis;
            mDownloadStatistics = downloadStatistics;
            mFailureCause = failureCause;
        }

        @Nonnull public State getState() { return mState; }
        public long getExecutionDurationMillis() { return mExecutionDurationMillis; }
        @Nonnull public DownloadStatistics getDownloadStatistics() { return mDownloadStatistics; }
        @Nullable public Exception getFailureCause() { return mFailureCause; }
    }
}
