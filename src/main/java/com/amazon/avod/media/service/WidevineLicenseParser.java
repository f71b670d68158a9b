/*
 * Picks the Widevine license object out of a parsed getWidevineLicense response root, or turns a
 * reported error into a GetPlaybackResourcesException.
 */
package com.amazon.avod.media.service;

import com.amazon.avod.service.GetPlaybackResourcesException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses out the Widevine license object from a getWidevineLicense PRS response.
 */
public class WidevineLicenseParser extends GetPlaybackResourcesJsonServiceResponseParser<JSONObject> {

    private static final String RESOURCE_KEY = "widevine2License";
    private static final String ERROR_KEY = "errorsByResource";
    private static final String ERROR_RESOURCE_KEY = "Widevine2License";

    /**
     * {@inheritDoc}
     * @see GetPlaybackResourcesJsonServiceResponseParser#parseJsonBody(JSONObject)
     */
    @Override
    protected JSONObject parseJsonBody(final JSONObject responseRoot)
            throws JSONException, GetPlaybackResourcesException {

        // Any errorsByResource object takes priority over a license in the same response. If that
        // object has no Widevine2License entry, getJSONObject throws JSONException instead.
        final JSONObject licenseResourcesError = responseRoot.optJSONObject(ERROR_KEY);
        if (licenseResourcesError != null) {
            final JSONObject errorWrapper = licenseResourcesError.getJSONObject(ERROR_RESOURCE_KEY);
            throw new GetPlaybackResourcesException(errorWrapper);
        }
        // The license is read under the lower-case key. getJSONObject throws JSONException when it
        // is missing or not an object.
        return responseRoot.getJSONObject(RESOURCE_KEY);
    }


}
