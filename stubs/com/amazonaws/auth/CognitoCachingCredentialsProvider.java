// Stand-in for the AWS mobile SDK's CognitoCachingCredentialsProvider (it shadows the class of that
// name in aws-android-sdk-core, which reaches the Cognito service): credentials for an identity pool,
// with the identity id cached in the app's preferences.
// There is no Cognito service here: the identity id is made locally once, and credentials are
// refused while a login token is missing.
package com.amazonaws.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazonaws.AmazonClientException;
import com.amazonaws.regions.Regions;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class CognitoCachingCredentialsProvider implements AWSCredentialsProvider {
    private final SharedPreferences mPrefs;
    private final String mIdentityPoolId;
    private final Regions mRegion;
    private Map<String, String> mLogins = new HashMap<>();
    private AWSCredentials mCredentials;

    public CognitoCachingCredentialsProvider(Context context, String identityPoolId, Regions region) {
        mPrefs = context.getSharedPreferences("com.amazonaws.android.auth", Context.MODE_PRIVATE);
        mIdentityPoolId = identityPoolId;
        mRegion = region;
    }

    public synchronized void setLogins(Map<String, String> logins) {
        mLogins = new HashMap<>(logins);
        mCredentials = null;
    }

    public synchronized String getIdentityId() {
        String key = mIdentityPoolId + ".identityId";
        String identityId = mPrefs.getString(key, null);
        if (identityId == null) {
            identityId = mRegion.getName() + ":" + UUID.randomUUID();
            mPrefs.edit().putString(key, identityId).commit();
        }
        return identityId;
    }

    @Override
    public synchronized AWSCredentials getCredentials() {
        if (mCredentials == null) {
            for (Map.Entry<String, String> login : mLogins.entrySet()) {
                if (login.getValue() == null) {
                    throw new AmazonClientException("No login token for " + login.getKey());
                }
            }
            mCredentials = new BasicAWSCredentials(getIdentityId(), mIdentityPoolId);
        }
        return mCredentials;
    }

    @Override
    public synchronized void refresh() {
        mCredentials = null;
    }

    public synchronized void clear() {
        mCredentials = null;
        mPrefs.edit().remove(mIdentityPoolId + ".identityId").commit();
    }
}
