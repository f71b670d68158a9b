package com.amazon.avod.perf;

/**
 * A collection of marker definitions used to help track Performance metrics during Android activities.
 */
public final class ActivityMarkers {

    /**
     * Launch marker to be used as the base as other markers span from the launch marker.
     */
    public static final Marker ACTIVITY_ONCREATE = new Marker("ACTIVITY_ONCREATE");

    /**
     * Marker for determining time between app process start and activity onCreate
     */
    public static final Marker ACTIVITY_COLD_START = new Marker("ACTIVITY_COLD_START");

    /**
     * Marker for determining time between app process restored and activity onCreate
     */
    public static final Marker ACTIVITY_WARM_START = new Marker("ACTIVITY_WARM_START");

    /**
     * Marker for determining the critical path of the first item in onStart which is base class for all activities.
     * In particular, finish time is determined by specific activity onStart methods.
     */
    public static final Marker ACTIVITY_COLD_FIRST_START = new Marker("ACTIVITY_COLD_FIRST_START");

    /**
     * Marker for determining the critical path of the first item in onStart which is base class for all activities.
     * In particular, finish time is determined by specific activity onStart methods.
     */
    public static final Marker ACTIVITY_WARM_FIRST_START = new Marker("ACTIVITY_WARM_FIRST_START");

    /**
     * Marker for when onStop is first called on an Activity and using a start time of of onPause in the same activity.
     * This will track how long the app was latent before going to onStop.
     */
    public static final Marker ACTIVITY_TO_BACKGROUND = new Marker("ACTIVITY_TO_BACKGROUND");

    /**
     * Marker for determining the critical path of the first item in onResume (for specific Activity)
     */
    public static final Marker ACTIVITY_ONRESUME = new Marker("ACTIVITY_ONRESUME");

    /**
     * Marker for determining the critical path of the first item in onRestart (for specific Activity)
     * This marker captures the total restart time of an Activity.
     */
    public static final Marker ACTIVITY_ONRESTART = new Marker("ACTIVITY_ONRESTART");

    /**
     * Marker for determining the critical path of the first item in onPause (for specific Activity)
     */
    public static final Marker ACTIVITY_ONPAUSE = new Marker("ACTIVITY_ONPAUSE");

    /**
     * Marker for determining critical path of the first item in onStartActivity/onContinueActivity
     * specific Activity). In particular, finish time is determined by specific activity onStart/Continue
     * methods. This marker captures the first onX call in an activity lifecycle, since other calls will
     * be executed after the first one finishes.
     */
    public static final Marker START_ACTIVITY_INTENT = new Marker("START_ACTIVITY_INTENT");
    /**
     * The marker string differs from the field name. Anything matching on the string must use
     * "CONTINUOUS_ACTIVITY_INTENT".
     */
    public static final Marker CONTINUE_ACTIVITY_INTENT = new Marker("CONTINUOUS_ACTIVITY_INTENT");

    /**
     * Markers for determining critical path of the time the observers are called.
     * Screen Change Marker.
     */
    public static final Marker SC_OBSERVER = new Marker("SC_OBSERVER");

    /**
     * Critical Feature Observer Marker.
     */
    public static final Marker CF_OBSERVER = new Marker("CF_OBSERVER");

    /**
     * Above The Fold Observer Marker
     */
    public static final Marker ATF_OBSERVER = new Marker("ATF_OBSERVER");

    /**
     * PageLoad Observer Marker.
     */
    public static final Marker PL_OBSERVER = new Marker("PL_OBSERVER");

    /**
     * Markers for Search Suggestions
     */
    public static final Marker SEARCHSUGGESTION_ONREQUEST = new Marker("SEARCHSUGGESTION_ONREQUEST");
    /**
     * Pairs with SEARCHSUGGESTION_ONREQUEST for the request and loaded ends of a suggestion fetch.
     */
    public static final Marker SEARCHSUGGESTION_ONLOADED = new Marker("SEARCHSUGGESTION_ONLOADED");

    /**
     * DetailsPage markers
     */
    public static final Marker DETAILPAGE_MOVIE = new Marker("DETAILPAGE_MOVIE");
    /**
     * Season detail pages use this marker, separate from movie detail pages.
     */
    public static final Marker DETAILPAGE_SEASON = new Marker("DETAILPAGE_SEASON");
    /**
     * Live event detail pages get their own marker rather than sharing the movie or season one.
     */
    public static final Marker DETAILPAGE_LIVE_EVENT = new Marker("DETAILPAGE_LIVE_EVENT");

    /**
     * Markers for the home screen and its pages collection pages
     **/
    public static final Marker HOMEPAGE_HOME = new Marker("HOMEPAGE_HOME");
    /**
     * Each home collection page has its own marker, so timings can be compared per collection.
     */
    public static final Marker HOMEPAGE_ORIGINALS = new Marker("HOMEPAGE_ORIGINALS");
    public static final Marker HOMEPAGE_TV = new Marker("HOMEPAGE_TV");
    public static final Marker HOMEPAGE_MOVIE = new Marker("HOMEPAGE_MOVIE");
    public static final Marker HOMEPAGE_KIDS = new Marker("HOMEPAGE_KIDS");
    /**
     * This is the home marker for collection pages that have no dedicated marker above.
     */
    public static final Marker HOMEPAGE_DEFAULT = new Marker("HOMEPAGE_DEFAULT");
    /**
     * This filter view of the home page is timed separately from the collection pages.
     */
    public static final Marker HOMEPAGE_PRIME_FILTER = new Marker("HOMEPAGE_PRIME_FILTER");
    public static final Marker HOMEPAGE_YOUR_VIDEOS_FILTER = new Marker("HOMEPAGE_YOUR_VIDEOS_FILTER");

    /**
     * The video roll markers share the VIDEOROLLS_ prefix in both field name and string.
     */
    public static final Marker VIDEOROLLS_VIDEOLAUNCHSCREEN = new Marker("VIDEOROLLS_VIDEOLAUNCHSCREEN");
    public static final Marker VIDEOROLLS_PREVIEWROLLS = new Marker("VIDEOROLLS_PREVIEWROLLS");
    /**
     * The carousel form of preview rolls is tracked apart from plain preview rolls.
     */
    public static final Marker VIDEOROLLS_PREVIEWROLLS_CAROUSEL = new Marker("VIDEOROLLS_PREVIEWROLLS_CAROUSEL");

    /**
     * This marker covers the playback affordance on landing pages.
     */
    public static final Marker LANDING_PLAYBACK_AFFORDANCE = new Marker("LANDING_PLAYBACK_AFFORDANCE");
}
