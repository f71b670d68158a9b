// Stand-in for the sign-in library's TokenKeys: names of the tokens an account holds.
package com.amazon.identity.auth.device.api;

public final class TokenKeys {
    private TokenKeys() {
    }

    public static String getAccessTokenKeyForPackage(String packageName) {
        return "com.amazon.dcp.sso.token.oauth.access_token." + packageName;
    }
}
