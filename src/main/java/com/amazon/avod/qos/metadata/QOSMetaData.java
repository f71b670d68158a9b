/*
 * Collects the string names for quality-of-service events and attributes, plus three integer error
 * severity levels, as public static constants. TIMED_TEXT, TRICK_PLAY and the availability map
 * take their strings from QOSEventName constant names. Those values therefore follow that enum's
 * declarations, and because they are not compile-time constants they are read when this class
 * initializes rather than inlined into callers.
 */
package com.amazon.avod.qos.metadata;

import com.google.common.collect.ImmutableMap;

public class QOSMetaData {

    /* PERFORMANCE RELATED EVENTS */

    public static final String PERFORMANCE_SUMMARY = "performanceDegradationEvents";
    public static final String MAJOR_PERF_COUNT = "majorPerfCount";
    public static final String MINOR_PERF_COUNT = "minorPerfCount";
    public static final String CRITICAL_PERF_COUNT = "criticalPerfCount";


    /* STREAMING QUALITY RELATED EVENTS */

    public static final String STREAMING_QUALITY_PREF = "streamingQualityPref";
    public static final String BATTERY_INFO = "battery";
    public static final String DOWNLOADED_PLAYBACK = "FullyDownloaded";
    public static final String PROGRESSIVE_PLAYBACK = "Progressive";
    public static final String XRAY = "XRay";
    public static final String XRAY_FOR_TITLE = "XrayForTitle";
    public static final String XRAY_FOR_USER = "XrayForUser";
    /**
     * Maps four keys to availability attribute names. TIMED_TEXT and TRICK_PLAY below equal its
     * first two keys, so get(TIMED_TEXT) yields "isTimedTextAvailable" and get(XRAY_FOR_TITLE)
     * yields "drakeAvailable"; any other key returns null. Builder.build throws if two puts share
     * a key, which would make this class fail to initialize.
     */
    public static final ImmutableMap<String, String> PLUGIN_NAME_TO_AVAILABILITY_ATTRIBUTES_MAP =
            new ImmutableMap.Builder<String, String>().put(QOSEventName.TimedText.name(),
                    "isTimedTextAvailable").put(QOSEventName.TrickPlay.name(),
                    "isTrickPlayAvailable").put(XRAY_FOR_TITLE, "drakeAvailable").put(XRAY_FOR_USER,
                    "drakeEnabled").build();
    public static final String STREAMING_PLAYBACK = "Streaming";

    /* MONITORING EVENTS */

    public static final String START_DOWNLOAD = "StartDownload";
    public static final String RESUME_DOWNLOAD = "ResumeDownload";
    public static final String DOWNLOAD_COMPLETE = "DownloadComplete";
    /**
     * The value is spelled "DownloadInComplete" with a capital C. Comparisons are case-sensitive,
     * so use the constant rather than a retyped string.
     */
    public static final String DOWNLOAD_INCOMPLETE = "DownloadInComplete";
    public static final String MEDIA_QUALITY = "MediaQuality";
    public static final String BUFFERING = "Buffer";
    public static final String SEEKING = "Seeking";
    public static final String LIVE_MANIFEST_REFRESH = "LiveManifestRefresh";
    public static final String WEBLAB = "Weblab";
    public static final String REQUEST = "Request";
    public static final String RESPONSE = "Response";
    public static final String TIMED_TEXT = QOSEventName.TimedText.name();
    public static final String TRICK_PLAY = QOSEventName.TrickPlay.name();

    /* ATTRIBUTES ASSOCIATED WITH QOS EVENTS */

    public static final String REPORT_EVENT_VERSION = "1";
    public static final String BLUE_TOOTH_NOTE = "bluetooth";
    public static final String VIDEO_FOURCC = "videoFourCC";
    public static final String AUDIO_FOURCC = "audioFourCC";
    public static final String PRECACHE_NOTE = "Precache";
    public static final String RENDERER_SCHEME = "RendererScheme";
    public static final String RENDERER_INFO = "rendererInfo";
    public static final String START_TIME_NOTE = "startTimeNote";
    /**
     * The battery keys are short forms ("temp", "power", "stat", "volt") that do not follow their
     * field names, so read the field instead of guessing the key.
     */
    public static final String BATTERY_TEMPERATURE = "temp";
    public static final String BATTERY_POWER_SOURCE = "power";
    public static final String BATTERY_STATUS = "stat";
    public static final String BATTERY_HEALTH = "health";
    public static final String BATTERY_LEVEL = "level";
    public static final String BATTERY_LEVEL_DROP = "levelDrop";
    public static final String BATTERY_VOLTAGE = "volt";
    public static final String ADDITIONAL_DEVICE_PROPERTIES = "additionalDeviceProperties";
    public static final String DD_PLUS_TIME_MILLIS = "ddPlusTimeInMillis";
    public static final String HDMI_TIME_MILLIS = "hdmiTimeInMillis";
    /**
     * The MB unit appears only in these field names; the key strings themselves carry no unit.
     */
    public static final String JAVA_HEAP_MAX_MB = "javaHeapMax";
    public static final String JAVA_HEAP_SESSION_AVERAGE_MB = "javaHeapSessionAverage";
    public static final String NATIVE_MEMORY_MAX_MB = "nativeMemoryMax";
    public static final String NATIVE_MEMORY_SESSION_AVERAGE_MB = "nativeMemorySessionAverage";
    public static final String CORE_FREQUENCY = "coreFreq";
    public static final String NUMBER_OF_CORES = "cores";
    public static final String NEON_SUPPORT = "neon";
    public static final String HARDWARE_ACCELERATION = "hwAccl";
    public static final String FIRST_PLAYBACK_AFTER_STARTUP = "FirstPlaybackAfterStartup";
    public static final String DISPLAY_INFO = "DisplayInfo";
    public static final String ANALYSIS = "Analysis";

    /**
     * Severity falls as the number rises (FATAL 2, HIGH 3, LOW 4). For example, a check of
     * severity <= ERROR_SEVERITY_HIGH selects both fatal and high but not low.
     */
    public static final int ERROR_SEVERITY_FATAL = 2;
    public static final int ERROR_SEVERITY_HIGH = 3;
    public static final int ERROR_SEVERITY_LOW = 4;
}
