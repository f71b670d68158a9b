package com.amazon.avod.media.contentcache.internal.admittance;

/**
 * The answer of an {@link AdmittancePolicy} for a queued record.
 */
public enum AdmittancePolicyResult {
    ALLOWED,
    /** The cache holds too many records or bytes: space is to be freed first. */
    DENIED_CACHE_FULL,
    /** The disk has too little free space: space is to be freed first. */
    DENIED_DISK_FULL,
    /** A background request that is to wait for its scheduled time. */
    DENIED_DEFERRED,
    /** Another application is in the foreground. */
    DENIED_FOREGROUND_APPLICATION,
    /** The live title is already held in (or playing from) the live cache. */
    DENIED_LIVE_CACHE,
}
