/*
 * Receives broadcast intents and only logs each one's action through DLog; it changes no locale
 * state itself.
 */
package com.amazon.avod.locale;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.amazon.avod.util.DLog;

/**
 * Logs locale change broadcasts.
 */
public class LocaleChangedBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        DLog.logf("Received %s request.", intent.getAction());
    }
}
