/*
 * Wraps one client-SDK weblab, looked up once by its fixed name, in a single shared config object
 * so callers can read or trigger its treatment and set or clear a debug override. Charon sync
 * counts as enabled only while the current treatment is T1.
 */
package com.amazon.avod.userdownload.sync;

import amazon.android.config.ConfigBase;

import com.amazon.avod.experiments.MobileWeblab;
import com.amazon.avod.experiments.WeblabTreatment;
import com.amazon.avod.weblabs.ActiveWeblabs;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

public class CharonSyncConfig extends ConfigBase {
    /**
     * The holder idiom builds the instance on the first getInstance call, and Java class
     * initialization makes sure this happens once.
     */
    private static class SingletonHolder {
        public static final CharonSyncConfig sInstance = new CharonSyncConfig();
    }

    private final MobileWeblab mMobileWeblab = ActiveWeblabs.getClientSdkWeblabs().get(
            "AV_ANDROID_CHARON_SYNC_INTEGRATION_198672");

    public static CharonSyncConfig getInstance() {
        return SingletonHolder.sInstance;
    }

    private CharonSyncConfig() {
        super("aiv.CharonSyncConfig");
    }

    public boolean isDebugOverrideEnabled() {
        return mMobileWeblab.isDebugOverrideEnabled();
    }

    public void resetDebugStyleOverride() {
        mMobileWeblab.resetDebugOverride();
    }

    public void setDebugStyleOverride(@Nonnull WeblabTreatment treatment) {
        Preconditions.checkNotNull(treatment, "treatment");
        mMobileWeblab.setDebugOverride(treatment);
    }

    public WeblabTreatment getTreatment() {
        return mMobileWeblab.getCurrentTreatment();
    }

    public boolean isCharonSyncEnabled() {
        // A missing weblab or any treatment other than T1 gives false.
        if (mMobileWeblab == null || !mMobileWeblab.getCurrentTreatment().equals(WeblabTreatment.T1)) {
            return false;
        }
        return true;
    }

    public void triggerWeblab() {
        mMobileWeblab.trigger();
    }

    public String getWeblabName() {
        return mMobileWeblab.getName();
    }
}
