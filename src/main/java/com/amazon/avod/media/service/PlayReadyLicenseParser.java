package com.amazon.avod.media.service;

import com.amazon.avod.service.GetPlaybackResourcesException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parse the returned playback resources JSON in order to return the
 * nested Playready license response. This looks for errors specific to the
 * Playready resource and throws!
 */
public class PlayReadyLicenseParser extends GetPlaybackResourcesJsonServiceResponseParser<JSONObject>
{
    /**
     * Success and error entries use different casing: "playReadyLicense" versus
     * "PlayReadyLicense".
     */
    private static final String RESOURCE_KEY = "playReadyLicense";
    private static final String ERROR_RESOURCE_KEY = "PlayReadyLicense";
    private static final String ERROR_KEY = "errorsByResource";

    @Override
    protected JSONObject parseJsonBody(final JSONObject jsonBody) throws JSONException, GetPlaybackResourcesException
    {
        final JSONObject errors = jsonBody.optJSONObject(ERROR_KEY);
        // Any errorsByResource object fails the parse. If it has no PlayReadyLicense entry,
        // getJSONObject throws JSONException instead.
        if (errors != null)
        {
            final JSONObject playbackResourcesError = errors.getJSONObject(ERROR_RESOURCE_KEY);
            throw new GetPlaybackResourcesException(playbackResourcesError);
        }

        // Throws JSONException when the license object is absent.
        return jsonBody.getJSONObject(RESOURCE_KEY);
    }
}
