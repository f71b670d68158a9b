package com.amazon.avod.media.service;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import javax.annotation.Nonnull;

/**
 * Represents the set of Playback Health Service error types and messages and provides client-side access to the detailed error messages.
 */
public class PlaybackHealthServiceError {

    /**
     * The immutable map containing the error Integers and messages for the Playback Health Service.
     */
    static final ImmutableMap<Integer, String> mErrorMessageMap = new ImmutableMap.Builder<Integer, String>()
            .put(1, "CDNSelectionService Failure; Call timeouts, service down, etc")
            .put(2, "Invalid ATVPlaybackHealthService Request; Session context missing values or having incorrect keys")
            .put(3, "Parsing Failure; Invalid JSON received by Playback Health Service")
            .build();

    /**
     * Retrieves the detailed error message from the {@link PlaybackHealthServiceResponse}.
     * @param playbackHealthServiceResponse The response from Playback Health Service to be parsed for an error message.
     * @return The detailed error message corresponding to the error code.
     * @throws PlaybackHealthServiceException if the response has no error information.
     */
    public static String getErrorMessage(@Nonnull final PlaybackHealthServiceResponse playbackHealthServiceResponse) throws PlaybackHealthServiceException {
        // The message is "response" although the parameter has a longer name.
        Preconditions.checkNotNull(playbackHealthServiceResponse, "response");

        final PlaybackHealthServiceResponse.ErrorInfo errorInfo = playbackHealthServiceResponse.getErrorInfo();
        // Callers must check hasErrorMessage first, or handle this exception.
        if (errorInfo == null) {
            throw new PlaybackHealthServiceException("errorInfo cannot be null");
        }

        final int errorCode = errorInfo.getErrorCode();

        // Codes 1 to 3 map to fixed text, and any other code passes the service's own message
        // through. For example, code 2 gives the fixed text, while code 7 gives errorInfo's
        // message.
        if (mErrorMessageMap.containsKey(errorCode)) {
            return mErrorMessageMap.get(errorCode);
        } else {
            return errorInfo.getErrorMessage();
        }
    }

}
