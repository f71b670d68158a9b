/*
 * Defines a fixed set of named performance markers as shared constants, each a Marker holding the
 * event name it reports. Callers hand these constants to a perf collector, and toString renders
 * the held name as Marker[NAME]. Since equals and hashCode are not overridden, markers compare by
 * identity, so code that matches markers should use these shared constants rather than new
 * instances with the same name.
 */
package com.amazon.avod.perf;

/**
 * Use marks as signals to perf collector that certain event has happened. Each mark carries the
 * name of the event it represents.
 */
public class Marker {

    /**
     * Application lifecycle markers; the string given to each constructor is the name toString
     * reports, and here it matches the field name.
     */
    public static final Marker APPLICATION_CREATION =
            new Marker("APPLICATION_CREATION");
    public static final Marker APPLICATION_INITIALIZED =
            new Marker("APPLICATION_INITIALIZED");

    /**
     * Dispatcher resume is reported in two steps, before and after injection, alongside the
     * playback activity teardown event.
     */
    public static final Marker CMS_DISPATCHER_ONRESUME
            = new Marker("CMS_DISPATCHER_ONRESUME");
    public static final Marker CMS_DISPATCHER_ONRESUMEAFTERINJECT
            = new Marker("CMS_DISPATCHER_ONRESUMEAFTERINJECT");
    public static final Marker PLAYBACKACTIVITY_TERMINATEPLAYBACK
            = new Marker("PLAYBACKACTIVITY_TERMINATEPLAYBACK");

    /**
     * Detail page markers cover launch, transition, intent handling, resume before and after
     * injection, and one marker per content type: episode, movie and season.
     */
    public static final Marker DETAIL_PAGE_LAUNCH
            = new Marker("DETAIL_PAGE_LAUNCH");
    public static final Marker DETAIL_PAGE_CMS_LAUNCH
            = new Marker("DETAIL_PAGE_CMS_LAUNCH");
    public static final Marker DETAIL_PAGE_TRANSITION
            = new Marker("DETAIL_PAGE_TRANSITION");
    public static final Marker DETAIL_PAGE_HANDLE_INTENT
            = new Marker("DETAIL_PAGE_HANDLE_INTENT");
    public static final Marker DETAIL_PAGE_ONRESUME
            = new Marker("DETAIL_PAGE_ONRESUME");
    public static final Marker DETAIL_PAGE_ONRESUMEAFTERINJECT
            = new Marker("DETAIL_PAGE_ONRESUMEAFTERINJECT");
    public static final Marker DETAIL_PAGE_EPISODE
            = new Marker("DETAIL_PAGE_EPISODE");
    public static final Marker DETAIL_PAGE_MOVIE
            = new Marker("DETAIL_PAGE_MOVIE");
    public static final Marker DETAIL_PAGE_SEASON
            = new Marker("DETAIL_PAGE_SEASON");
    public static final Marker DETAIL_PAGE_ATF_OBSERVER
            = new Marker("DETAIL_PAGE_ATF_OBSERVER");

    /**
     * User input during playback; on-screen button clicks, directional-pad clicks and media
     * commands are reported under distinct names, so the same action can be told apart by its
     * source.
     */
    public static final Marker PLAYBACK_PLAY_BUTTON_CLICK
            = new Marker("PLAYBACK_PLAY_BUTTON_CLICK");
    public static final Marker PLAYBACK_PLAY_MEDIA_COMMAND
            = new Marker("PLAYBACK_PLAY_MEDIA_COMMAND");
    public static final Marker PLAYBACK_PAUSE_BUTTON_CLICK
            = new Marker("PLAYBACK_PAUSE_BUTTON_CLICK");
    public static final Marker PLAYBACK_PAUSE_MEDIA_COMMAND
            = new Marker("PLAYBACK_PAUSE_MEDIA_COMMAND");
    public static final Marker PLAYBACK_BACK_BUTTON_CLICK
            = new Marker("PLAYBACK_BACK_BUTTON_CLICK");
    public static final Marker PLAYBACK_HOME_BUTTON_CLICK
            = new Marker("PLAYBACK_HOME_BUTTON_CLICK");
    public static final Marker PLAYBACK_SKIPBACK_BUTTON_CLICK
            = new Marker("PLAYBACK_SKIPBACK_BUTTON_CLICK");
    public static final Marker PLAYBACK_SKIPBACK_DPAD_CLICK
            = new Marker("PLAYBACK_SKIPBACK_DPAD_CLICK");
    public static final Marker PLAYBACK_SKIPFORWARD_BUTTON_CLICK
            = new Marker("PLAYBACK_SKIPFORWARD_BUTTON_CLICK");
    public static final Marker PLAYBACK_SKIPFORWARD_DPAD_CLICK
            = new Marker("PLAYBACK_SKIPFORWARD_DPAD_CLICK");
    public static final Marker PLAYBACK_SEEK_TO_MEDIA_COMMAND
            = new Marker("PLAYBACK_SEEK_TO_MEDIA_COMMAND");
    public static final Marker PLAYBACK_NEXTUP_BUTTON_CLICK
            = new Marker("PLAYBACK_NEXTUP_BUTTON_CLICK");
    public static final Marker PLAYBACK_ZOOM_BUTTON_CLICK
            = new Marker("PLAYBACK_ZOOM_BUTTON_CLICK");
    /**
     * The reported name differs from the field name: toString yields
     * Marker[PLAYBACK_CLOSECAPTIONS_QUICK_MENU_BUTTON_CLICK], so anything matching on the text
     * must use the closed-captions wording, as must the settings switch marker below.
     */
    public static final Marker PLAYBACK_SUBTITLE_MENU_BUTTON_CLICK
            = new Marker("PLAYBACK_CLOSECAPTIONS_QUICK_MENU_BUTTON_CLICK");
    public static final Marker PLAYBACK_SUBTITLE_SETTINGS_SWITCH_BUTTON_CLICK
            = new Marker("PLAYBACK_CLOSECAPTIONS_SETTINGS_SWITCH_BUTTON_CLICK");

    /**
     * Play-state transition markers, including relaunch and fallback away from the player named in
     * the field.
     */
    public static final Marker PLAYSTATE_CHANGED_TO_PLAYING
            = new Marker("PLAYSTATE_CHANGED_TO_PLAYING");
    public static final Marker PLAYSTATE_CHANGED_TO_PAUSED
            = new Marker("PLAYSTATE_CHANGED_TO_PAUSED");
    public static final Marker PLAYSTATE_CHANGED_TO_LAUNCH_NEXT_TITLE
            = new Marker("PLAYSTATE_CHANGED_TO_LAUNCH_NEXT_TITLE");
    public static final Marker PLAYSTATE_CHANGED_FROM_RELAUNCH_COMMAND
            = new Marker("PLAYSTATE_CHANGED_FROM_RELAUNCH_COMMAND");
    public static final Marker PLAYSTATE_FALLBACK_FROM_SYE_PLAYER
            = new Marker("PLAYSTATE_FALLBACK_FROM_SYE_PLAYER");
    public static final Marker PLAYSTATE_CHANGED_TO_ZOOMED_IN
            = new Marker("PLAYSTATE_CHANGED_TO_ZOOMED_IN");
    public static final Marker PLAYSTATE_CHANGED_TO_ZOOMED_OUT
            = new Marker("PLAYSTATE_CHANGED_TO_ZOOMED_OUT");
    /**
     * Like the subtitle button markers, these four report closed-captions names rather than the
     * subtitle wording of their fields.
     */
    public static final Marker PLAYSTATE_CHANGED_TO_SUBTITLE_MENU_SHOWN =
            new Marker("PLAYSTATE_CHANGED_TO_CLOSED_CAPTIONS_QUICK_MENU_SHOWN");
    public static final Marker PLAYSTATE_CHANGED_TO_SUBTITLE_MENU_HIDDEN =
            new Marker("PLAYSTATE_CHANGED_TO_CLOSED_CAPTIONS_QUICK_MENU_HIDDEN");
    public static final Marker PLAYSTATE_CHANGED_TO_SUBTITLES_ON =
            new Marker("PLAYSTATE_CHANGED_TO_CLOSED_CAPTIONS_ON");
    public static final Marker PLAYSTATE_CHANGED_TO_SUBTITLES_OFF =
            new Marker("PLAYSTATE_CHANGED_TO_CLOSED_CAPTIONS_OFF");

    /**
     * The two tap markers record whether the controls were hidden or shown when the tap arrived,
     * separately from the plain visibility changes.
     */
    public static final Marker PLAYBACK_TAP_BEFORE_CONTROLS_HIDDEN =
            new Marker("PLAYBACK_TAP_BEFORE_CONTROLS_HIDDEN");
    public static final Marker PLAYBACK_TAP_BEFORE_CONTROLS_SHOWN =
            new Marker("PLAYBACK_TAP_BEFORE_CONTROLS_SHOWN");
    public static final Marker PLAYBACK_CONTROLS_SHOWN =
            new Marker("PLAYBACK_CONTROLS_SHOWN");
    public static final Marker PLAYBACK_CONTROLS_HIDDEN =
            new Marker("PLAYBACK_CONTROLS_HIDDEN");

    public static final Marker PRIME_SIGNUP_LAUNCH_TITLE =
            new Marker("PRIME_SIGNUP_LAUNCH_TITLE");

    public static final Marker PLAYBACK_PERF_WRITABLE_CACHE_RECORD_STATE =
            new Marker("PLAYBACK_PERF_WRITABLE_CACHE_RECORD_STATE");

    /**
     * Event name exactly as passed to the constructor; no null check is made, so a null name is
     * stored and rendered as Marker[null].
     */
    private final String mName;

    public Marker(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        // For example new Marker("DETAIL_PAGE_LAUNCH") renders as Marker[DETAIL_PAGE_LAUNCH].
        return String.format("Marker[%s]", mName);
    }
}
