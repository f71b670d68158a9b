/*
 * Defines fixed string values that tag events with a subtype. They are grouped into public static
 * nested classes by area, such as downloads, errors, caching, live, player and audio. The classes
 * hold only constants and no behaviour, so they share no mutable state and need no call order:
 * callers read a field and pass its literal along. There is one derived value, in the audio group,
 * which builds an immutable set from two of its own strings for membership tests. The string
 * literal, not the Java field name, is the value callers carry, so changing a literal changes the
 * subtype even though every reference still compiles.
 */
package com.amazon.avod.qos.metadata;

import com.google.common.collect.ImmutableSet;

/**
 * Contains the list of strings representing the different event subtypes. These are used for subtyping the events for the benefit of the server side
 * data analytics.
 */
public class EventSubtypes {

    /**
     * Event Subtypes for downloads
     */
    public static class Downloads {

        /**
         * Most download subtypes join an origin (User, SDK, QA, App, Sync, Season) to an action,
         * but the origin's casing is not uniform across values: SDK_ENABLE is "SDKEnable" while
         * SDK_QUEUE is "SdkQueue". A value therefore cannot be rebuilt from its field name and
         * should be taken from the constant.
         */
        public static final String USER_ENABLE = "UserEnable";
        public static final String SDK_ENABLE = "SDKEnable";
        public static final String USER_DISABLE = "UserDisable";
        public static final String SDK_DISABLE = "SDKDisable";
        public static final String USER_QUEUE = "UserQueue";
        /**
         * Season values add a "Season" prefix to their user counterparts, e.g. "UserQueue" and
         * "SeasonUserQueue". They are separate strings, so an equality check against one never
         * matches the other.
         */
        public static final String SEASON_USER_QUEUE = "SeasonUserQueue";
        public static final String SYNC_QUEUE = "SyncQueue";
        public static final String SDK_QUEUE = "SdkQueue";
        public static final String QA_ENABLE = "QAEnable";
        public static final String QA_DISABLE = "QADisable";
        public static final String QA_QUEUE = "QAQueue";
        public static final String USER_DELETE = "UserDelete";
        public static final String SEASON_USER_DELETE = "SeasonUserDelete";
        public static final String APP_DELETE = "AppDelete";
        public static final String SYNC_DELETE = "SyncDelete";
        public static final String SDK_DELETE = "SdkDelete";
        public static final String QA_DELETE = "QADelete";
        public static final String SEASON_USER_CANCEL = "SeasonUserCancel";
        public static final String AUTOMATIC_RETRY = "AutomaticRetry";
        public static final String SDK_RETRY = "SDKRetry";
        public static final String QA_RETRY = "QARetry";
        public static final String USER_RETRY = "UserRetry";
        public static final String APP_ENABLE = "AppEnable";
        public static final String APP_RIGHTS_RELEASED = "AppRightsReleased";
        public static final String APP_LICENSE_REMOVED = "AppLicenseRemoved";
        public static final String APP_MARK_AS_ERROR = "AppMarkAsError";
        public static final String USER_MARK_AS_ERROR = "UserMarkAsError";
        public static final String QA_MARK_AS_ERROR = "QAMarkAsError";
        public static final String USER_MOVE_TO_FRONT = "UserMoveToFront";
        public static final String QA_MOVE_TO_FRONT = "QAMoveToFront";
        public static final String USER_CHANGE_QUALITY = "UserChangeQuality";
        public static final String QA_CHANGE_QUALITY = "QAChangeQuality";
        public static final String SEASON_USER_CHANGE_QUALITY = "SeasonUserChangeQuality";
        public static final String USER_REDOWNLOAD = "UserRedownload";
        public static final String SAVE = "Save";
        /**
         * COMPLETED is the bare "Completed", a different string from QOSMetaData.DOWNLOAD_COMPLETE
         * ("DownloadComplete"), so the two are not interchangeable in comparisons.
         */
        public static final String COMPLETED = "Completed";
        public static final String READYNOW_STATUS_UPDATE = "ReadyNowStatusUpdate";
        public static final String READYNOW_SETTINGS_CHANGE = "ReadyNowSettingsChange";
        public static final String INTERNAL_STATE_TRANSITION = "InternalStateTransition";
        public static final String READY_TO_WATCH = "ReadyToWatch";
        /**
         * The field holds only the bare "DrmStateChange" text, and nothing in this class appends a
         * state to it, so any longer subtype built from it exists only where a caller
         * concatenates.
         */
        public static final String DRM_STATE_CHANGE_PREFIX = "DrmStateChange";
        public static final String DOWNLOAD_PLAYBACK = "DownloadPlayback";
        public static final String SYNC_WITH_DRM_STORE = "SyncWithDrmStore";
        /**
         * The availability values are colon-separated segments: "Availability:Active",
         * "Availability:Passive:Baseline" and "Availability:Passive:Final". Splitting on ':'
         * yields two or three parts, and only the last two share the "Availability:Passive"
         * prefix.
         */
        public static final String ACTIVE_AVAILABILITY = "Availability:Active";
        public static final String AVAILABILITY_BASELINE = "Availability:Passive:Baseline";
        public static final String AVAILABILITY_FINAL = "Availability:Passive:Final";
        public static final String BROKEN = "Broken";
        public static final String ERROR_CONDITION = "ErrorCondition";
        public static final String ERRORED = "Errored";
        public static final String FIXED = "Fixed";
        public static final String ORPHANED_FILE_DELETE = "OrphanedFileDelete";
        public static final String PROFILE_DOWNLOAD = "ProfileDownload";
        public static final String SYNC_SERVICE_ACQUIRED_MISSING_LICENSE = "SyncServiceAcquiredMissingLicense";
        public static final String SYNC_SERVICE_LICENSE_REFRESH = "SyncServiceLicenseRefresh";
        public static final String CHARON_SYNC_RETRY = "CharonSyncRetry";

        /**
         * Event Subtypes for time events
         */
        public static final String TIME_TO_DOWNLOAD = "TimeToDownload";
        public static final String TIME_TO_DELETE = "TimeToDelete";
        public static final String RELIABILITY = "Reliability";

        /**
         * Download became fully watched
         */
        public static final String DOWNLOAD_BECAME_FULLY_WATCHED = "DownloadBecameFullyWatched";

        /**
         * Download Queue Pause and Resume event types
         */
        public static final String QUEUE_PAUSE = "DownloadQueuePause";
        /**
         * The pause and resume values carry a "DownloadQueue" prefix that their field names omit,
         * so an exact match needs "DownloadQueuePause" or "DownloadQueueResume", not "QueuePause".
         */
        public static final String QUEUE_RESUME = "DownloadQueueResume";
    }

    /**
     * Event Subtypes related to Aloysius
     */
    public static class AloysiusEvents {
        /**
         * Every value in this group begins with "Aloysius", and no value outside it does, so a
         * startsWith("Aloysius") test selects exactly this group.
         */
        public static final String ALOYSIUS_RECORD_DROPPED_OVERSIZED = "AloysiusRecordDroppedOversized";
        public static final String ALOYSIUS_RECORD_INSERT_OVERSIZED = "AloysiusRecordInsertOversized";
        public static final String ALOYSIUS_DROPPED_RECORD = "AloysiusDroppedRecord";
        public static final String ALOYSIUS_BOOTSTRAP_TOTAL_RECORDS = "AloysiusBootstrapTotalRecords";
        public static final String ALOYSIUS_BOOTSTRAP_TOTAL_EVENTS = "AloysiusBootstrapTotalEvents";
        public static final String ALOYSIUS_BOOTSTRAP_APPINSTANCEID = "AloysiusBootstrapAppInstanceID";
        public static final String ALOYSIUS_BOOTSTRAP_DROPPED_EVENTS = "AloysiusBootstrapDroppedEvents";
    }

    /**
     * The single value here reads "Exception" where the field name reads "ERROR", so matching code
     * must use "UploadedManifestRefreshExceptionToS3" and not a string formed from the name.
     */
    public static class ManifestRefreshEvents {
        public static final String UPLOADED_MANIFEST_REFRESH_ERROR_TO_S3 = "UploadedManifestRefreshExceptionToS3";
    }

    /**
     * Event Subtypes for errors
     */
    public static class Errors {
        public static final String DRM_LICENSING_ERROR = "DRMLicensingError";
        public static final String AUDIO_TRACK_METADATA_ERROR = "AudioTrackMetadataError";
        public static final String EXCESSIVE_DROPPED_FRAMES = "ExcessiveDroppedFrames";
        public static final String SLOW_MANIFEST = "SlowManifest";
        public static final String STALE_SAME_MANIFEST = "StaleSameManifest";
        public static final String STALE_OLD_MANIFEST = "StaleOldManifest";
        public static final String BAD_STREAMING_OVERRIDES = "BadStreamingOverrides";
        /**
         * This value starts in lowercase ("auditPingError"), as does PlaybackSession.AUDIT_PING
         * ("auditPing"). Java string equality is case-sensitive, so "AuditPingError" would not
         * match.
         */
        public static final String AUDIT_PING_ERROR = "auditPingError";
        public static final String SETTINGS_NETWORK_ERROR = "SettingsNetworkError";
        public static final String SETTINGS_PARSE_ERROR = "SettingsParseError";

        /**
         * Event Subtypes for failure reasons
         */
        public static final String UNKNOWN = "DownloadErrorUnknown";
        /**
         * The failure-reason values share no common prefix or suffix: UNKNOWN is
         * "DownloadErrorUnknown", LOW_MEMORY_ERROR is "LowMemory" and NOT_OWNED is
         * "NoRightsNotOwned". Each must be read from its constant.
         */
        public static final String NETWORK = "NetworkError";
        public static final String LOW_MEMORY_ERROR = "LowMemory";
        public static final String MEDIAPLAYER_ERROR = "MediaPlayerError";
        public static final String DISK_IO = "DiskIOError";
        public static final String NO_DATA_CONNECTION = "DataConnectionUnavailableError";
        public static final String CONCURRENCY_VIOLATION = "ConcurrencyError";
        public static final String NOT_OWNED = "NoRightsNotOwned";
        public static final String SECONDARY_DOWNLOAD_CANCELLED = "SecondaryDownloadCancelled";
    }

    /**
     * Event Subtypes for VDSM
     */
    public static class VDSM {
        /**
         * All three values use a "VDSM:" prefix followed by a stage name. The PREPLAYBACK_ part of
         * the field names does not appear in the strings, so splitting on ':' gives "VDSM" and
         * "Start", "PinCheck" or "End".
         */
        public static final String PREPLAYBACK_START = "VDSM:Start";
        public static final String PREPLAYBACK_PIN_CHECK = "VDSM:PinCheck";
        public static final String PREPLAYBACK_END = "VDSM:End";
    }

    /**
     * Event Subtypes for QOS events.
     */
    public static class PlaybackSession {
        public static final String SURFACE_HANDLING_MODE = "SurfaceHandlingMode";
        public static final String CONTINUOUS_PLAY = "ContinuousPlay";
        public static final String RENDERER_REUSE = "RendererReuse";
        public static final String STREAM_METADATA = "StreamMetaData";
        public static final String PLAYERS_TTFF = "PlayersTTFFTraces";
        /**
         * FORCE_RELEASE_DRM and AUDIT_PING begin in lowercase, unlike the other playback session
         * values, and must be compared with that exact casing.
         */
        public static final String FORCE_RELEASE_DRM = "forceReleaseDrm";
        public static final String PLAYBACK_CAPPED_TO_DISPLAY_RESOLUTION = "PlaybackCappedToDisplayResolution";
        public static final String AUDIT_PING = "auditPing";
        public static final String PIP = "PictureInPicture";
        public static final String PATTERN_TEMPLATE_MANIFEST = "PatternTemplateManifest";
    }

    /**
     * Event Subtypes for cache events.
     */
    public static class CacheEvents {
        /**
         * The four eviction values share the "CacheEviction" prefix. The hit and miss values below
         * do not, e.g. "FullyCached" and "PreinitMiss", so a prefix test on "CacheEviction"
         * separates evictions from them.
         */
        public static final String EVICTION_TTL_EXPIRE = "CacheEvictionTTLExpire";
        public static final String EVICTION_LICENSE_ERROR = "CacheEvictionLicenseError";
        public static final String EVICTION_CONTENT_REPUBLISHED = "CacheEvictionContentRepublished";
        public static final String EVICTION_LIVE_ORIGIN_FAILOVER = "CacheEvictionLiveOriginFailover";

        // For cache hits and pre-initialization
        public static final String FULL_HIT = "FullyCached";
        public static final String PARTIAL_HIT = "PartiallyCached";
        public static final String OTHER_START_TIME = "CachedAtOtherStartPoint";
        /**
         * Despite the HIT in its field name, LIST_HIT's value is "SuggestedButNotCached". Code
         * that groups hits by field name and code that groups them by value will disagree on this
         * one.
         */
        public static final String LIST_HIT = "SuggestedButNotCached";
        public static final String PREINIT_HIT = "PreinitHit";
        public static final String PREINIT_MISS = "PreinitMiss";
        public static final String CACHE_MISS = "CacheMiss";
        public static final String CACHE_METRICS_REPORT = "CacheMetricsReport";
    }

    /**
     * Event Subtypes for playback performance metrics.
     */
    public static class PlaybackSessionQuality {
        public static final String TIME_TO_PEAK_BITRATE = "TimeToPeakBitrate";
        public static final String INVALID_CURRENT_RESOLUTION = "InvalidCurrentResolution";
        public static final String LOWEST_VIDEO_BITRATE_DELIVERED = "LowestVideoBitrateDelivered";
        public static final String HIGH_FRAME_RATE_QUALITY = "HighFrameRateQuality";
        public static final String HIGHEST_PLAYABLE_BITRATE = "HighestPlayableBitrate";
        public static final String TIME_TO_RESOLUTION = "TimeToResolution";
    }

    /**
     * Event Subtypes for playback failure manager.
     */
    public static class PlaybackFailureManager {
        public static final String PLAYBACK_STACK_FAILURE_RECOVERY_TRIGGERED = "PlaybackStackFailureRecoveryTriggered";
    }

    /**
     * Event Subtypes for playback health service.
     */
    public static class PlaybackHealthService {
        public static final String PLAYBACK_HEALTH_SERVICE = "PlaybackHealthService";
    }

    /**
     * Event Subtypes for subtitles aggregator events.
     */
    public static class SubtitlesAggregator {
        public static final String SUBTITLES_AGGREGATOR = "SubtitlesAggregator";
    }

    /**
     * Audio playback subtypes: three format/track change values, a set naming the track-changing
     * ones, and three adaptation-set change values.
     */
    public static class Audio {
        public static final String PLAYBACK_AUDIO_FORMAT_CHANGE = "AudioFormatChange";
        public static final String PLAYBACK_AUDIO_TRACK_CHANGE = "AudioTrackChange";
        public static final String PLAYBACK_AUDIO_TRACK_AND_FORMAT_CHANGE = "AudioTrackAndFormatChange";
        /**
         * The set holds "AudioTrackAndFormatChange" and "AudioTrackChange" and leaves out
         * "AudioFormatChange". contains("AudioTrackChange") is true while
         * contains("AudioFormatChange") is false. ImmutableSet keeps insertion order and cannot be
         * modified, so a new track-changing subtype has to be added to this of(...) call as well
         * as declared.
         */
        public static final ImmutableSet<String> PLAYBACK_AUDIO_TRACK_CHANGE_TYPES = ImmutableSet
                .of(PLAYBACK_AUDIO_TRACK_AND_FORMAT_CHANGE, PLAYBACK_AUDIO_TRACK_CHANGE);
        /**
         * The adaptation-set values share "AudioAdaptationSetChange-" and differ only by the
         * hyphenated suffix Streamstart, Seek or Buffer. None of them is in the set above.
         */
        public static final String AUDIO_ADAPTATION_SET_CHANGE_STREAMSTART = "AudioAdaptationSetChange-Streamstart";
        public static final String AUDIO_ADAPTATION_SET_CHANGE_SEEK =  "AudioAdaptationSetChange-Seek";
        public static final String AUDIO_ADAPTATION_SET_CHANGE_BUFFER = "AudioAdaptationSetChange-Buffer";
    }

    /**
     * Event Subtypes for hardware acceleration.
     */
    public static class HardwareAcceleration {
        public static final String HARDWARE_ACCELERATION_TOGGLE = "HardwareAccelerationToggle";
    }

    /**
     * Event Subtypes for Live playback.
     */
    public static class Live {
        /**
         * Every live value starts with "Live", so that prefix selects this group's values from the
         * others.
         */
        public static final String LIVE_WINDOW_START_TIME_THRESHOLD = "LiveWindowStartTimeThreshold";
        public static final String LIVE_KEY_ROTATION = "LiveKeyRotation";
        public static final String LIVE_RESTART_ON_ORIGIN_FAILOVER = "LiveRestartOnOriginFailover";
        public static final String LIVE_MANIFEST_DOWNLOAD_FAILED = "LiveManifestDownloadFailedRestart";
        public static final String LIVE_PLAYBACK_HEALTH_SERVICE_RESTART_REQUEST = "LivePlaybackHealthServiceRestartRequest";
    }

    /**
     * Event Subtypes for Playback issues.
     */
    public static class Player {
        public static final String PLAYBACK_AUDIOTRACK_DIED_RESTART = "PlaybackAudioTrackDiedRestart";
        /**
         * The two perf-evaluator values share the "PlayerPerfEvaluator" prefix, which differs from
         * their PLAYBACK_/PLAYER_ field names. The first ends in "SFRFallback" and the second in
         * "HFRDynamicCapping".
         */
        public static final String PLAYBACK_HFR_PERF_EVALUATOR_TRIGGERED_SFR_FALLBACK = "PlayerPerfEvaluatorSFRFallback";
        /**
         * "FragmentGapOrOverlap" is a suffix of "AvSyncProblemFragmentGapOrOverlap", so endsWith
         * or contains on the shorter value matches both. Use equals to tell the two subtypes
         * apart.
         */
        public static final String PLAYBACK_FRAGMENT_GAP_OR_OVERLAP = "FragmentGapOrOverlap";
        public static final String PLAYBACK_AVSYNC_PROBLEM_FRAGMENT_GAP_OR_OVERLAP = "AvSyncProblemFragmentGapOrOverlap";
        public static final String PLAYER_CORRUPT_FRAGMENT_RESTART = "PlayerCorruptFragmentRestart";
        public static final String PLAYER_HFR_PERF_EVALUATOR_TRIGGERED_HFR_DYNAMIC_CAPPING = "PlayerPerfEvaluatorHFRDynamicCapping";
    }

    /**
     * Event Subtypes for Renderer issues.
     */
    public static class Renderer {
        public static final String RENDERER_DEBUG_INFORMATION = "RendererDebugInformation";
        public static final String RENDERER_DECODER_STALLED_RESTART = "RendererDecoderStalledRestart";
    }

    /**
     * Event Subtypes for ad events.
     */
    public static class AdEvents {
        public static final String AD_CLIP_PLAYBACK_INFO = "AdClipPlaybackInfo";
    }

    /**
     * Event Subtypes for content store events
     */
    public static class ContentStore {
        /**
         * Unlike every other constant here, this field is named in mixed case, and its value is
         * identical to its name.
         */
        public static final String ContentStoreType = "ContentStoreType";
    }
    /**
     * Event Subtypes for playback voice control events
     */
    public static class PlaybackVoiceControlEvent {
        public static final String PLAYBACK_VOICE_CONTROL_EVENT = "PlaybackVoiceControlEvent";
    }
}
