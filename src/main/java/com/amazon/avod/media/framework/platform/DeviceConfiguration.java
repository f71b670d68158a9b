/*
 * Holds the screen size in pixels, filled in by intialize and returned by the getters; both read 0
 * until intialize has run.
 */
package com.amazon.avod.media.framework.platform;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * The device's screen, read once from the application context.
 */
public class DeviceConfiguration {
    private int mScreenWidth;
    private int mScreenHeight;

    public void intialize(@Nonnull final Context context) {
        Preconditions.checkNotNull(context, "context");
        final DisplayMetrics metrics = new DisplayMetrics();
        // Real metrics include system bars; without a window manager the resources' metrics are
        // used instead.
        final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            windowManager.getDefaultDisplay().getRealMetrics(metrics);
        } else {
            metrics.setTo(context.getResources().getDisplayMetrics());
        }
        // Width is the longer side: video is laid out in landscape.
        mScreenWidth = Math.max(metrics.widthPixels, metrics.heightPixels);
        // The shorter side, so a portrait reading of 1080 by 1920 is stored as width 1920, height
        // 1080.
        mScreenHeight = Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    public int getScreenWidth() {
        return mScreenWidth;
    }

    public int getScreenHeight() {
        return mScreenHeight;
    }
}
