package com.amazon.avod.media.service;

import com.amazon.avod.core.AVODRemoteException;
import com.amazon.avod.net.ATVServiceResponseParser;
import com.amazon.avod.util.DLog;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class that parses the responses to Playback Health Service HTTP requests.
 */
public class PlaybackHealthServiceResponseParser implements ATVServiceResponseParser<PlaybackHealthServiceResponse> {

    /**
     * The name of the action flags field in the response from the Playback Health Service.
     */
    private static final String ACTION_FLAG_KEY = "actionFlags";

    /**
     * Determines if {@link PlaybackHealthServiceController} should call a playback resource service.
     */
    private static final String CALL_PRS_KEY = "callPRS";

    /**
     * Indicates whether {@link PlaybackHealthServiceController} should close the player.
     */
    private static final String CLOSE_PLAYER = "closePlayer";

    /**
     * The name of field that contains the array of CDNs.
     */
    private static final String CDNS_KEY = "cdns";

    /**
     * The name of field that contains name of the a CDN.
     */
    private static final String CDN_NAME_KEY = "cdnName";

    /**
     * The name of field that contains the weight of the CDN.
     */
    private static final String CDN_WEIGHT_KEY = "cdnWeight";

    /**
     * The name of field that contains the heartbeat.
     */
    private static final String HEARTBEAT_KEY = "heartbeat";

    /**
     * The name of field that contains the error message.
     */
    private final static String ERROR_MESSAGE_KEY = "errorMessage";

    /**
     * The name of field that contains the error code.
     */
    private final static String ERROR_CODE_KEY = "errorCode";

    /**
     * The name of field that contains the error information. 
     */
    private final static String ERROR_INFO_KEY = "errorInfo";

    /**
     * The Playback Health Service response parser for responses in JSON format.
     * @param responseStr The response in JSON format.
     * @return the newly constructed {@link PlaybackHealthServiceResponse}.
     * @throws AVODRemoteException if there was a problem parsing the response.
     */
    @Nullable
    @Override
    public PlaybackHealthServiceResponse parseResponse(final String responseStr) throws AVODRemoteException {
        // Never returns null. Any JSONException, including one for a missing required key, is
        // rethrown as PlaybackHealthServiceException, which the controller catches and retries.
        try {
            final JSONObject responseJSON = new JSONObject(responseStr);

            // Get the action flag.
            final JSONObject actionFlag = responseJSON.getJSONObject(ACTION_FLAG_KEY);
            // Both flags must be present. A missing flag fails the whole response rather than
            // defaulting to false.
            final boolean shouldCallPrs = actionFlag.getBoolean(CALL_PRS_KEY);
            final boolean shouldClosePlayer = actionFlag.getBoolean(CLOSE_PLAYER);

            // Get the CDNs.
            final JSONArray cdnJsonArray = responseJSON.getJSONArray(CDNS_KEY);
            // An empty array is accepted and gives an empty CDN list.
            final int cdnArraySize = cdnJsonArray.length();

            final ImmutableList.Builder<PlaybackHealthServiceResponse.CdnInfo> cdnInfoBuilder = new ImmutableList.Builder<>();
            for (int i = 0; i < cdnArraySize; i++) {
                final JSONObject cdnJsonObject = cdnJsonArray.getJSONObject(i);
                final String cdnName = cdnJsonObject.getString(CDN_NAME_KEY);
                // getDouble also accepts a numeric string.
                final double cdnWeight = cdnJsonObject.getDouble(CDN_WEIGHT_KEY);
                cdnInfoBuilder.add(new PlaybackHealthServiceResponse.CdnInfo(cdnName, cdnWeight));
            }

            // Get the error info.
            final PlaybackHealthServiceResponse.ErrorInfo errorInfo;
            // The errorInfo key must be present. Missing, it throws through get(), while an
            // explicit JSON null means no error.
            if (responseJSON.get(ERROR_INFO_KEY) != JSONObject.NULL) {
                // This is the case where a Playback Health Service experiences an error.
                final JSONObject errorInfoJSON = responseJSON.getJSONObject(ERROR_INFO_KEY);
                // Code and message are both required once errorInfo is present.
                final int errorCode =  errorInfoJSON.getInt(ERROR_CODE_KEY);
                final String errorMessage =  errorInfoJSON.getString(ERROR_MESSAGE_KEY);
                errorInfo = new PlaybackHealthServiceResponse.ErrorInfo(errorCode, errorMessage);
            } else {
                // This is the case where a Playback Health Service has no error to report back.
                errorInfo = null;
            }

            // Get the heartbeat.
            final int heartbeat = responseJSON.getInt(HEARTBEAT_KEY);

            // Build the response.
            return new PlaybackHealthServiceResponse(shouldCallPrs, shouldClosePlayer, cdnInfoBuilder.build(), errorInfo, heartbeat);
        } catch (final JSONException e) {
            final String errorMessage = String.format("Error while parsing Playback Health Service JSON Response: %s", e.toString());
            DLog.logf(errorMessage);
            // The JSONException is kept as the cause.
            throw new PlaybackHealthServiceException(errorMessage, e);
        }
    }
}
