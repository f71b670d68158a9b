package com.amazon.avod.qahooks;

import javax.annotation.Nonnull;

/**
 * The build's QA settings: the mode the app runs in, which decides whether QA overrides are
 * allowed. The mode comes from the system property {@value #APP_MODE_PROPERTY} (a mode name);
 * without it, or with an unknown name, the app runs as a release build.
 */
public final class QaSettings {
    static final String APP_MODE_PROPERTY = "com.amazon.avod.qahooks.appMode";

    public enum AppMode {
        RELEASE,
        DEBUG,
        QA
    }

    private static final QaSettings INSTANCE = new QaSettings();

    private QaSettings() {
    }

    @Nonnull
    public static QaSettings getInstance() {
        return INSTANCE;
    }

    @Nonnull
    public AppMode getAppMode() {
        final String mode = System.getProperty(APP_MODE_PROPERTY);
        if (mode != null) {
            for (final AppMode appMode : AppMode.values()) {
                if (appMode.name().equalsIgnoreCase(mode)) {
                    return appMode;
                }
            }
        }
        return AppMode.RELEASE;
    }
}
