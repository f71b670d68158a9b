// Stand-in for the sign-in library's SigninOption: which sign-in UI to show.
package com.amazon.identity.auth.device.api;

public enum SigninOption {
    WebviewSignin,
    WebviewConfirmCredentials,
    MyAccountSignin
}
