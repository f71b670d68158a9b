package com.amazon.avod.cache;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Owner of a group of caches, which determines its directory name and whether
 * its entries may be kept forever.
 */
public enum CacheOwner {
    APP_STARTUP("AppStartupConfig", true),
    PROFILES("Profiles", true),
    STRING_BUNDLES("StringBundles", true),
    DETAIL_PAGE("DetailPage", true),
    XRAY("Xray", true),
    
    /** Intended to be used by all cache callers which haven't yet started specifying
     * their owner. Does not allow keeping entries forever. */
    DEFAULT("Default", false),
    /**
     * The lone semicolon lets constants be added above without touching the terminator.
     */
    ;
    
    private final String mDirectoryName;
    private final boolean mAllowKeepForever;
    
    private CacheOwner(@Nonnull final String directoryName, final boolean allowKeepForever) {
        this.mDirectoryName = Preconditions.checkNotNull(directoryName, "directoryName");
        this.mAllowKeepForever = allowKeepForever;
    }
    
    @Nonnull
    public String getDirectoryName() {
        return mDirectoryName;
    }
    
    /**
     * Package-private, so only the cache package decides whether entries may be kept forever.
     */
    boolean allowKeepForever() {
        return mAllowKeepForever;
    }
}
