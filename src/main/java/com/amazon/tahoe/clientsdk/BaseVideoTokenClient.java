package com.amazon.tahoe.clientsdk;

/**
 * The video token service as the app uses it: answers a playback token for the signed-in account.
 */
public interface BaseVideoTokenClient {
    VideoTokenResponse videoTokenGet();
}
