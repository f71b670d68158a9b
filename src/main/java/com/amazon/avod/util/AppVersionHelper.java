/*
 * Reads the running app's version name and installer package. It also stores a last-seen version
 * string in the internal config shared preferences and reads it back. A caller can compare
 * getLastAppVersionFromPreference with getCurrentAppVersion and then record the current value with
 * writeCurrentAppVersionToPreference.
 */
package com.amazon.avod.util;

import amazon.android.config.ConfigRegistry;
import amazon.android.config.ConfigType;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class AppVersionHelper {
    public static final String DEFAULT_APP_VERSION = "1.01.000";
    private static final String APP_VERSION_KEY = "AIV_APP_VERSION";
    public static final String NO_APP_VERSION = "";
    private final Context mContext;
    private final ConfigRegistry mConfigRegistry;

    public AppVersionHelper(@Nonnull Context context) {
        this(context, ConfigRegistry.getInstance());
    }

    private AppVersionHelper(@Nonnull Context context, @Nonnull ConfigRegistry configRegistry) {
        Preconditions.checkNotNull(context, "context");
        Preconditions.checkNotNull(configRegistry, "configRegistry");
        this.mContext = Preconditions.checkNotNull(context);
        this.mConfigRegistry = Preconditions.checkNotNull(configRegistry);
    }

    @Nonnull
    public String getLastAppVersionFromPreference() {
        // Falls back to NO_APP_VERSION when no version has been written under APP_VERSION_KEY.
        return this.mConfigRegistry.getConfigEditor(ConfigType.INTERNAL).getSharedPreferences().getString(APP_VERSION_KEY, "");
    }

    @Nonnull
    public String getCurrentAppVersion() {
        try {
            // A null versionName and a missing package both yield DEFAULT_APP_VERSION, so this
            // method never returns null.
            return MoreObjects.firstNonNull(this.mContext.getPackageManager().getPackageInfo(this.mContext.getPackageName(), 0).versionName, DEFAULT_APP_VERSION);
        } catch (PackageManager.NameNotFoundException e) {
            DLog.warnf("Couldn't read package info");
            return DEFAULT_APP_VERSION;
        }
    }

    @Nullable
    public String getCurrentInstallerPackageName() {
        return getInstallerPackageName(this.mContext);
    }

    @Nullable
    public static String getInstallerPackageName(@Nonnull Context context) {
        Preconditions.checkNotNull(context, "context");
        // The platform's answer, which may be null, is returned unchanged.
        return context.getPackageManager().getInstallerPackageName(context.getPackageName());
    }

    public void writeCurrentAppVersionToPreference(@Nonnull String currentAppVersion) {
        // apply updates the in-memory preferences at once and writes to disk in the background,
        // without reporting success.
        this.mConfigRegistry.getConfigEditor(ConfigType.INTERNAL).getSharedPreferences().edit().putString(APP_VERSION_KEY, currentAppVersion).apply();
    }
}
