package com.amazon.avod.perf;

/**
 * A collection of extra definitions used to help slice and dice Performance metrics while tracking activities.
 */
public final class ActivityExtras {

    /**
     * Home screen activity
     */
    public static final Extra HOMESCREEN        = new Extra("HOMESCREEN");


    /**
     * Native Landing page activity
     */
    public static final Extra LANDING_PAGE      = new Extra("LANDING_PAGE");

    /**
     * Detail pages activity
     */
    public static final Extra DETAIL            = new Extra("DETAIL");

    /**
     * Horizontal cast details activity
     */
    public static final Extra CAST_DETAIL       = new Extra("CAST_DETAIL");

    /**
     * Search activity
     */
    public static final Extra SEARCH            = new Extra("SEARCH");

    /**
     * Browse activity
     */
    public static final Extra BROWSE            = new Extra("BROWSE");

    /**
     * Watchlist list activity
     */
    public static final Extra WATCHLIST_LIST    = new Extra("WATCHLIST_LIST");

    /**
     * Library list activity
     */
    public static final Extra LIBRARY_LIST      = new Extra("LIBRARY_LIST");

    /**
     * Downloads landing page
     */
    public static final Extra DOWNLOADS_LANDING = new Extra("DOWNLOADS_LANDING");

    /**
     * Downloads adult landing page
     */
    public static final Extra ADULT_DOWNLOADS_LANDING = new Extra("ADULT_DOWNLOADS_LANDING");


    /**
     * Downloads episode pages
     */
    public static final Extra DOWNLOADS_EPISODE = new Extra("DOWNLOADS_EPISODE");

    /**
     * Playback pages
     */
    public static final Extra PLAYBACK          = new Extra("PLAYBACK");

    /**
     * Silent sign up activity
     */
    public static final Extra PRIME_SIGN_UP     = new Extra("PRIME_SIGN_UP");

    /**
     * TV activation activity
     */
    public static final Extra PRIME_TV_PLAYBACK = new Extra("PRIME_TV_PLAYBACK");

    /**
     * WebView sign up activity
     */
    public static final Extra WEB_VIEW_SIGN_UP  = new Extra("SIGN_UP");

    /**
     * Launch screen asset flow steps
     */
    public static final Extra LAUNCH_SCREENS    = new Extra("LAUNCH_SCREENS");

    /**
     * VideoLaunchScreen activity
     */
    public static final Extra VIDEO_LAUNCH_SCREEN = new Extra("VIDEO_LAUNCH_SCREEN");

    /**
     * Preview roll and advertisement activity
     */
    public static final Extra VIDEO_ROLLS       = new Extra("VIDEO_ROLLS");

    /**
     * Profile wizard steps
     */
    public static final Extra VIDEO_WIZARD      = new Extra("VIDEO_WIZARD");

    /**
     * Search query activity
     */
    public static final Extra SEARCH_QUERY      = new Extra("SEARCH_QUERY");

    /**
     * Profile create activity
     */
    public static final Extra PROFILE_CREATION  = new Extra("PROFILE_CREATION");

    /**
     * Profile switch (manager) activity
     */
    public static final Extra PROFILE_MANAGER   = new Extra("PROFILE_MANAGER");

    /**
     * Profile edit activity
     */
    public static final Extra PROFILE_EDIT      = new Extra("PROFILE_EDIT");

    /**
     * Debug menu activity
     */
    public static final Extra DEBUG_SETTINGS    = new Extra("DEBUG_SETTINGS");

    /**
     * Follow feature activity
     */
    public static final Extra FOLLOWING_SELECTOR = new Extra("FOLLOWING_SELECTOR");

    /**
     * Follow feature following fragment activity
     */
    public static final Extra FOLLOWING = new Extra("FOLLOWING");

    /**
     * WebViewActivity
     * Note: WebViewActivity is a blind spot, since a link can point to any webpage which may contain anything
     */
    public static final Extra WEB_VIEW = new Extra("WEB_VIEW");
}
