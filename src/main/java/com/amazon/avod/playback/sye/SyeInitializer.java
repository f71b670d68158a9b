package com.amazon.avod.playback.sye;

import android.content.Context;

import com.google.common.base.Preconditions;
import com.valvovik.sye.syeClient.SyeAPI;
import com.valvovik.sye.syeClient.SyeAPIConfig;

import javax.annotation.Nonnull;

/**
 * Readies the live client before a player is made. The config's settings are those SyeAPI reads;
 * the library itself is initialized once per process.
 */
public final class SyeInitializer {
    private SyeInitializer() {
    }

    public static void setup(@Nonnull final Context applicationContext, @Nonnull final SyeAPIConfig syeAPIConfig) {
        Preconditions.checkNotNull(applicationContext, "applicationContext");
        Preconditions.checkNotNull(syeAPIConfig, "syeAPIConfig");
        SyeAPI.initialize(applicationContext);
    }
}
