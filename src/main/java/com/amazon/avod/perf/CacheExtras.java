package com.amazon.avod.perf;

/**
 * Extras telling where a page's data came from when its marker is triggered.
 */
public final class CacheExtras {
    /** Fetched from the network: the cache had nothing usable. */
    public static final Extra CACHE_MISS = new Extra("CACHE_MISS");
    /** Served from the cache. */
    public static final Extra CACHE_HIT = new Extra("CACHE_HIT");
    /** Part served from the cache, the rest fetched. */
    public static final Extra PARTIAL_HIT = new Extra("PARTIAL_HIT");

    private CacheExtras() {
    }
}
