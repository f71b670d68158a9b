package com.amazon.avod.sync;

import com.amazon.avod.metrics.pmet.MetricParameter;
import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * The trigger that caused the Sync Request. This is sent over all broadcast requests
 * to prompt a sync request within the application.
 */
public enum SyncTrigger implements NamedEnum, MetricParameter {

    /** Sync triggered by the START_FTUE intent. */
    START_FTUE("com.amazon.kindle.intent.START_FTUE"),

    /** Sync triggered by the RESTORE_CONTENT intent. */
    RESTORE_CONTENT("com.amazon.backup.intent.RESTORE_CONTENT"),

    /** Global sync. This is sent via a manual sync request of the Sync Framework. */
    GLOBAL_SYNC("com.amazon.intent.SYNC"),

    /** A periodic sync. This is sent via Android's framework. */
    PERIODIC_SYNC("periodic_sync"),

    /** A delayed periodic sync. This trigger never runs immediately. */
    DELAYED_PERIODIC_SYNC("delayed_periodic_sync"),

    /** A sync triggered on startup. */
    STARTUP("application_startup"),

    /** Sync triggered on account addition. */
    ACCOUNT_ADDED("com.amazon.dcp.sso.action.account.added"),

    /** Sync trigger on secondary account added. */
    SECONDARY_ACCOUNT_ADDED("com.amazon.dcp.sso.action.account.secondary.added"),

    /** Sync trigger on COR/PFM change. */
    COR_PFM_CHANGED("com.amazon.dcp.sso.broadcast.CORPFMHasChanged"),

    /** Sync trigger on account removal. */
    ACCOUNT_REMOVED("com.amazon.dcp.sso.action.account.removed"),

    /** Sync trigger on secondary account removal. */
    SECONDARY_ACCOUNT_REMOVED("com.amazon.dcp.sso.action.secondary.account.removed"),

    /** Sync triggered for downloads. */
    DOWNLOADS("downloads"),

    /** Sync triggered for downloads for an immediate update */
    DOWNLOADS_FORCE_SYNC("downloads_force_sync"),

    /** Sync triggered for CMS. */
    CMS_SYNC("cms_sync"),

    /** Sync triggered to clean up the user carousel for the current user. */
    CMS_PURGE_CAROUSEL_FOR_CURRENT_USER("cms_purge_carousel_for_current_user"),

    /** Sync triggered for Events. */
    EVENTS("event_sync"),

    /** Sync triggered when the user changes the language setting. */
    LANGUAGE_CHANGE("language_change"),

    /** Sync triggered for Channels. */
    CHANNEL_SYNC("channel_sync"),

    /** Sync triggered when all components should perform a sync. */
    ALL("all");

    /** The {@link android.os.Bundle} String key associated with this requested sync action. */
    public static final String SYNC_KEY = "sync_trigger";

    /**
     * The string carried in Bundle extras under SYNC_KEY and reported in metrics. It is matched
     * exactly.
     */
    private final String mName;

    private SyncTrigger(@Nonnull final String inName) {
        this.mName = inName;
    }

    @Nonnull
    public static SyncTrigger findByValue(@Nonnull final String name) {
        Preconditions.checkNotNull(name, "value");
        // Case-sensitive linear scan. Null is rejected, but an unknown string returns ALL instead
        // of failing. Changing a value therefore makes bundles carrying the old string, including
        // registered periodic extras, resolve to ALL.
        for (final SyncTrigger v : values()) {
            if (name.equals(v.mName)) {
                return v;
            }
        }
        return ALL;
    }

    @Override
    @Nonnull
    public String getValue() {
        return mName;
    }

    @Nonnull
    @Override
    public String toReportableString() {
        // Metrics report the same string used in bundles, so changing a value changes both.
        return mName;
    }
}
