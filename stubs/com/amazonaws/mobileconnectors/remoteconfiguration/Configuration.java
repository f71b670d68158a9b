// Stand-in for the AWS mobile SDK's remote configuration (Arcus) Configuration (only an AAR is
// served): a JSON document; see RemoteConfigurationManager.
package com.amazonaws.mobileconnectors.remoteconfiguration;

import org.json.JSONException;
import org.json.JSONObject;

public class Configuration {
    private final String mJson;

    Configuration(String json) {
        mJson = json;
    }

    String getAsString() {
        return mJson;
    }

    public JSONObject getAsJsonObject() {
        try {
            return new JSONObject(mJson);
        } catch (JSONException e) {
            throw new IllegalStateException("Configuration is not a JSON object", e);
        }
    }
}
