package com.amazon.amazonbundlestoreandroid.util;

import android.util.Log;

import java.io.Closeable;
import java.io.IOException;

public final class StreamUtil {

    private StreamUtil() {
    }

    /**
     * Closes the stream from a finally block: null is allowed and a failed close is only logged, so
     * it never hides the exception the block is leaving with.
     */
    public static void finallyClose(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            Log.w("UIToolkitReactUpdater", "Unable to close stream", e);
        }
    }
}
