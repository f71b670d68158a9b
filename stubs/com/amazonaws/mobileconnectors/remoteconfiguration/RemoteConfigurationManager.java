// Stand-in for the AWS mobile SDK's RemoteConfigurationManager (Arcus; only an AAR is served, and
// it reaches an AWS service). One manager per app id; the last configuration it got is kept in
// shared preferences ("{}" until a sync brings one). sync() POSTs the app id and the attributes as
// JSON to the endpoint named by the setting RemoteConfigurationManager.setEndpoint
// (POST <endpoint>/<appId>), whose JSON answer is the configuration: modified if it differs from the
// kept one, else unmodified; HTTP 429 is throttling. With no endpoint set a sync fails.
package com.amazonaws.mobileconnectors.remoteconfiguration;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class RemoteConfigurationManager {
    private static final String PREFERENCES = "remote_configuration";
    private static final Map<String, RemoteConfigurationManager> MANAGERS = new HashMap<>();
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static volatile String sEndpoint;

    private final SharedPreferences mPreferences;
    private final String mAppId;
    private final Attributes mAttributes = new Attributes();

    private RemoteConfigurationManager(Context context, String appId) {
        mPreferences = context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        mAppId = appId;
    }

    /** The base URL configurations are synced from; null leaves syncing off. */
    public static void setEndpoint(String endpoint) {
        sEndpoint = endpoint;
    }

    public static Builder forAppId(Context context, String appId) {
        return new Builder(context, appId);
    }

    public static class Builder {
        private final Context mContext;
        private final String mAppId;

        Builder(Context context, String appId) {
            mContext = context;
            mAppId = appId;
        }

        public RemoteConfigurationManager createOrGet() {
            synchronized (MANAGERS) {
                RemoteConfigurationManager manager = MANAGERS.get(mAppId);
                if (manager == null) {
                    manager = new RemoteConfigurationManager(mContext, mAppId);
                    MANAGERS.put(mAppId, manager);
                }
                return manager;
            }
        }
    }

    public Attributes openAttributes() {
        return mAttributes;
    }

    public Configuration openConfiguration() {
        return new Configuration(mPreferences.getString(mAppId, "{}"));
    }

    public void sync(ConfigurationSyncCallback callback) {
        String endpoint = sEndpoint;
        if (endpoint == null) {
            callback.onFailure(new IOException("No remote configuration endpoint set"));
            return;
        }
        String answer;
        try {
            JSONObject body = new JSONObject();
            body.put("appId", mAppId);
            body.put("attributes", new JSONObject(mAttributes.getAllAttributes()));
            Request request = new Request.Builder()
                    .url(endpoint + "/" + mAppId)
                    .post(RequestBody.create(MediaType.get("application/json"), body.toString()))
                    .build();
            try (Response response = CLIENT.newCall(request).execute()) {
                if (response.code() == 429) {
                    callback.onThrottle(60000L);
                    return;
                }
                if (!response.isSuccessful()) {
                    throw new IOException("Sync failed: HTTP " + response.code());
                }
                answer = new JSONObject(response.body().string()).toString();
            }
        } catch (Exception e) {
            callback.onFailure(e);
            return;
        }
        Configuration kept = openConfiguration();
        if (answer.equals(kept.getAsString())) {
            callback.onConfigurationUnmodified(kept);
        } else {
            mPreferences.edit().putString(mAppId, answer).commit();
            callback.onConfigurationModified(new Configuration(answer));
        }
    }
}
