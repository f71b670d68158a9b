// Stand-in for the sign-in library's AuthenticationType: the kinds of request signing it offers.
package com.amazon.identity.auth.device.api;

public enum AuthenticationType {
    ADPAuthenticator
}
