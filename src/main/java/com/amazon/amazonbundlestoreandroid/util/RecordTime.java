/*
 * Timing hooks that record nothing: start returns an empty string and stop ignores its key.
 */
package com.amazon.amazonbundlestoreandroid.util;

// No-op timing recorder.
public class RecordTime {
    public RecordTime() {

    }

    public String start(String appName, String key) {
        return "";
    }

    public void stop(String key) {

    }
}
