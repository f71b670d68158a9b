// Stand-in for the sign-in library's MAPInit: starts the library once per process.
package com.amazon.identity.auth.device.api;

import android.content.Context;

public final class MAPInit {
    private static MAPInit sInstance;
    private boolean mInitialized;

    private MAPInit() {
    }

    public static synchronized MAPInit getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MAPInit();
        }
        return sInstance;
    }

    public synchronized void initialize() {
        mInitialized = true;
    }

    public synchronized boolean isInitialized() {
        return mInitialized;
    }
}
