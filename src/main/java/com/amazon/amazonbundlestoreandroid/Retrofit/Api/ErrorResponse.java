package com.amazon.amazonbundlestoreandroid.Retrofit.Api;

/**
 * A failed request: the HTTP status code (0 when no response came back) and a message.
 */
public class ErrorResponse {
    private final int code;
    private final String message;

    public ErrorResponse(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
