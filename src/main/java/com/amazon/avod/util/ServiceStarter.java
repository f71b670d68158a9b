/*
 * Starts services through the stored Context. Both methods reject a null intent and then call
 * startService, so here foreground and background requests behave the same.
 */
package com.amazon.avod.util;

import android.content.Context;
import android.content.Intent;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Class responsible for starting and managing Android services
 */
public class ServiceStarter {
    /**
     * Protected, so subclasses can reach the Context this class was built with.
     */
    protected final Context mContext;

    public ServiceStarter(@Nonnull final Context context) {
        this.mContext = Preconditions.checkNotNull(context, "context");
    }

    public void startForegroundService(@Nonnull final Intent intent) {
        Preconditions.checkNotNull(intent, "intent");

        mContext.startService(intent);
    }

    public void startBackgroundServiceFromForeground(@Nonnull final Intent intent) {
        Preconditions.checkNotNull(intent, "intent");

        mContext.startService(intent);
    }
}
