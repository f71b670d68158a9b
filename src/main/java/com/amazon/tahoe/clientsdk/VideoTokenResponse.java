package com.amazon.tahoe.clientsdk;

/**
 * The video token service's answer: the playback token is its body.
 */
public class VideoTokenResponse {
    private String body;

    public String getBody() {
        return body;
    }
}
