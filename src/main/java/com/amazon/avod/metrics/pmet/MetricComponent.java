package com.amazon.avod.metrics.pmet;

/**
 * Contains all of the components emitting metrics.
 */
public enum MetricComponent {
    /**
     * Identity related metrics
     */
    IDENTITY,
    
    /**
     * Alexa related metrics
     */
    ALEXA,
    
    /**
     * Bottom navigation metrics.
     */
    BOTTOM_NAVIGATION,
    
    /**
     * Card view related metrics
     */
    CARD_VIEW,
    
    /**
     * Charon related metrics
     */
    CHARON,
    
    /**
     * Customer sessions related metrics
     */
    CUSTOMER_SESSION,
    
    /**
     * Dead Code Checker related metrics
     */
    DEAD_CODE_CHECKER,
    
    /**
     * Detail pages related metrics.
     */
    DETAIL_PAGE,
    
    /**
     * Download related metrics
     */
    DOWNLOADS,
    
    /**
     * Download Activity related metrics
     */
    DOWNLOADS_ACTIVITY,
    
    /**
     * Font Override related metrics
     */
    FONT_OVERRIDE,
    
    /**
     * Generic activity related metrics
     */
    GENERIC_ACTIVITY,
    
    /**
     * Glide Images related metrics
     */
    GLIDE_IMAGES,
    
    /**
     * Hero Playback related metrics
     */
    HERO_PLAYBACK,
    
    /**
     * In app billing related metrics
     */
    IN_APP_BILLING,
    
    /**
     * Launcher related metrics
     */
    LAUNCHER,
    
    /**
     * Library related metrics
     */
    LIBRARY,
    
    /**
     * Localization related metrics
     */
    LOCALIZATION,

    /**
     * Location-related metrics
     */
    LOCATION,

    /**
     * Overflow Menu related metrics
     */
    OVERFLOW_MENU,
    
    /**
     * Payment status related metrics
     */
    PAYMENT_STATUS,
    
    /**
     * Pinpoint notifications related metrics
     */
    PINPOINT,

    /**
     * Playback Event related metrics
     */
    PLAYBACK,

    /**
     * Preloads metrics.
     */
    PRELOADS,
    
    /**
     * Preview Rolls related metrics
     */
    PREVIEW_ROLLS,

    /**
     * Purchasing related metrics
     */
    PURCHASING,
    
    /**
     * Refine Panel related metrics
     */
    REFINE_PANEL,

    /**
     * Rich Media Push Notifications (RMPN) related metrics
     */
    RICH_MEDIA_PUSH_NOTIFICATION,
    
    /**
     * Search Query related metrics
     */
    SEARCH_QUERY,
    
    /**
     * Second Screen related metrics
     */
    SECOND_SCREEN,
    
    /**
     * Service Response Cache related metrics
     */
    SERVICE_RESPONSE_CACHE,
    
    /**
     * Video Launch Screen (VLS) related metrics
     */
    VIDEO_LAUNCH_SCREEN,
    
    /**
     * Video Wizard related metrics
     */
    VIDEO_WIZARD,
    
    /**
     * Watchlist related metrics
     */
    WATCHLIST,
    
    /**
     * WebView related metrics
     */
    WEBVIEW,
    
    /**
     * Push Screen related metrics
     */
    PUSH_SCREEN,
    
    /**
     * In App Update related metrics
     */
    IN_APP_UPDATE,

    /**
     * Mouse-related metrics
     */
    MOUSE, 

    /**
     * Following related metrics
     */
    FOLLOWING,

    /**
     * Find related metrics
     */
    FIND,

    /**
     * Prime Toggle metrics
     */
    PRIME_TOGGLE,

    /**
     * AVOD Framework related metrics
     */
    AVOD_FRAMEWORK
    
}
