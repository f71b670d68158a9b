/*
 * Holds constant string names for ad QoS metrics: cache hits and misses, manifest states,
 * pre-roll, and ad plan, break, clip, beacon and initialization events.
 */
package com.amazon.avod.media.ads.internal;

/**
 * Names of the ad QoS metrics.
 */
public class  AdQosMetricName
{
    public static final String AD_EVENT_TYPE = "AdEvent";

    /**
     * The three manifest names carry no "Ad" prefix in their values, unlike the other names here.
     */
    public static final String AD_CACHE_HIT = "AdCacheHit";
    public static final String AD_CACHE_MISS = "AdCacheMiss";
    public static final String AD_EMPTY_MANIFEST = "EmptyManifest";
    public static final String AD_MISSING_MANIFEST = "MissingManifest";
    public static final String AD_FULL_MANIFEST = "FullManifest";
    public static final String AD_PRE_ROLL = "AdPreroll";

    public static final String AD_PLAN_ERROR = "AdPlanError";
    public static final String AD_BREAK_BEGIN = "AdBreakBegin";
    public static final String AD_BREAK_END = "AdBreakEnd";
    public static final String AD_CLIP_BEGIN = "AdClipBegin";
    public static final String AD_CLIP_END = "AdClipEnd";
    public static final String AD_CLIP_SKIPPED = "AdClipSkipped";
    public static final String AD_BEACON_ERROR = "AdBeaconError";
    public static final String AD_BREAK_INITIALIZATION_ERROR = "AdBreakInitializationError";

    /**
     * Deprecated, as is the constant below, so the compiler warns wherever either is still
     * referenced.
     */
    @Deprecated
    public static final String AD_PLAN_SKIPPED = "AdPlanSkipped";

    @Deprecated
    public static final String AD_PLAN_DOWNLOADED = "AdPlanDownloaded";
}
