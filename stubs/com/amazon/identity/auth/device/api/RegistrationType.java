// Stand-in for the sign-in library's RegistrationType: how an account is registered on the device.
package com.amazon.identity.auth.device.api;

public enum RegistrationType {
    WITH_LOGIN_CREDENTIALS,
    REGISTER_DELEGATED_ACCOUNT
}
