package com.amazon.avod.media.service;

import com.amazon.avod.net.ATVServiceResponseParser;
import com.amazon.avod.service.GetPlaybackResourcesException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses and throws an error if called for a service returns an error object.
 */
public abstract class GetPlaybackResourcesJsonServiceResponseParser<T> implements ATVServiceResponseParser<T> {
    /**
     * Parses the {@code serviceResponse} from the service downloader.
     * Throws a {@link GetPlaybackResourcesException} if the service returned an error,
     * else parses the inner content of the response. Sub-classes should override to
     * parse the inner contents of a successful response.
     */
    @Override
    public final T parseResponse(final String serviceResponse) throws GetPlaybackResourcesException {
        try {
            final JSONObject root = new JSONObject(serviceResponse);
            // A top-level "error" object fails the response before the subclass sees the body.
            // This is separate from any per-resource errors a subclass checks.
            final JSONObject error = root.optJSONObject("error");
            if (error != null) {
                throw new GetPlaybackResourcesException(error);
            }
            return parseJsonBody(root);
        } catch (final JSONException e) {
            throw new GetPlaybackResourcesException(String.format("Unable to parse JSON response | Inner error: %s | response: %s", e.getMessage(), serviceResponse), e);
        }
    }

    /**
     * Parses the inner contents of Json response.
     *
     * @param body root of the response
     * @return result of the response
     * @throws JSONException if {@code body} contain invalid json
     * @throws GetPlaybackResourcesException if {@code body} contain playback error context
     */
    protected abstract T parseJsonBody(final JSONObject body) throws JSONException, GetPlaybackResourcesException;
}
