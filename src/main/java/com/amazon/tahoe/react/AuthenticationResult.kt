package com.amazon.tahoe.react

/**
 * Outcome of asking the user to prove they are a parent.
 */
enum class AuthenticationResult {
    GRANTED,
    WRONG_PASSWORD,
    INTERNET_ERROR,
    USER_CANCELLED,
    SWITCH_AUTH
}
