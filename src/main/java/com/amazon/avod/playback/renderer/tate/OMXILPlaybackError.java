package com.amazon.avod.playback.renderer.tate;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * OMXIL, and the AIV.play implementation of it that we use at Amazon, has a large vocabulary of
 * integer error codes. In order to make them easier to work with, we convert them to entries in
 * this enum type, which has a 1-1 mapping to them. The error codes come from several different
 * sources. Any error codes which we are given back from native code but which don't appear here
 * will be mapped to an instance of UNKNOWN_PLAYBACK_ERROR.
 */
public enum OMXILPlaybackError {

    // AIV renderer errors
    AIV_RENDERER_INTERNAL_ERROR(0xbad00100, "Bug in the JNI video renderer"),
    /**
     * Hex literals with the top bit set, like these 0xbad... values, are negative Java ints. A
     * native code must be passed in as the same signed 32-bit int for the lookup to match.
     */
    AIV_RENDERER_INSUFFICIENT_SPACE_IN_AUDIO_BUFFER(0xbad00101,
            "Insufficient space in audio buffer to copy entire frame of source data."),
    AIV_RENDERER_INSUFFICIENT_SPACE_IN_VIDEO_BUFFER(0xbad00102,
            "Insufficient space in video buffer to copy entire frame of source data."),
    AIV_BROKEN_AUDIO_FRAME_SEQUENCE(0xbad00103, "Broken audio frame sequence"),
    AIV_BROKEN_VIDEO_FRAME_SEQUENCE(0xbad00104, "Broken video frame sequence"),
    AIV_INVALID_CALL_SEQUENCE(0xbad01000, "Invalid sequence of calls to the video renderer"),
    AIV_RENDERER_UNAVAILABLE(0xbad01001,
            "No native renderer object is available to receive the call"),

    // AIV.play errors
    AIV_PLAY_INIT_FAILURE(0xbad00001, "Failed to initialize AIV.play renderer"),
    AIV_PLAY_ALREADY_IN_USE(0xbad00050, "AIV.play renderer already in use by another playback session"),
    AIV_PLAY_OUT_OF_MEMORY(0xbad00200, "Memory allocation failure in AIV.play"),
    AIV_PLAY_UNSUPPORTED_AUDIO_CODEC(0xbad00300, "Attempt to use an unsupported audio codec"),
    AIV_PLAY_UNSUPPORTED_VIDEO_CODEC(0xbad00350, "Attempt to use an unsupported video codec"),
    AIV_PLAY_UNSUPPORTED_FORMAT_SWITCH(0xbad00400, "Failed to switch content formats on the fly"),

    // Errors from the renderer that wraps the AIV.play decoders
    OMX_INIT_FAILURE(0xbad00002, "Failed to initialize OpenMAX platform"),
    OMX_MEDIA_SERVER_DIED(0xbad00003, "MediaServer process died"),
    OMX_DRM_ERROR(0xbad00004, "DRM error at playback time"),
    OMX_GENERIC_ERROR(0xbad00005, "Generic error from OMX"),
    OMX_FRAME_DECODE_ERROR(0xbad00007, "Frame decoding error (invalid or corrupt data)"),
    OMX_INPUT_RESOLUTION_TOO_HIGH(0xbad00008, "Requested resolution is too high for the current device"),
    OMX_FEATURE_NOT_FOUND(0xbad00009, "Some required AIV.play feature was unavailable"),
    OMX_STATE_TRANSITION_FAILED(0xbad0000A, "AIV.play did not transition to the state we expected it to"),

    // Standard POSIX errors
    PERMISSION_DENIED(-1, "EPERM (permission denied)"),
    /**
     * These are small negative numbers and are matched exactly. A positive value such as 1 is not
     * in the table and maps to UNKNOWN_PLAYBACK_ERROR.
     */
    NAME_NOT_FOUND(-2, "ENOENT (name not found)"),
    NO_MEMORY(-12, "ENOMEM (no memory)"),
    ALREADY_EXISTS(-17, "EEXIST (already exists)"),
    NO_INIT(-19, "ENODEV (failed to initialize)"),
    BAD_VALUE(-22, "EINVAL (bad value)"),
    DEAD_OBJECT(-32, "EPIPE (dead object)"),
    BAD_INDEX(-75, "EOVERFLOW (bad index)"),

    // Android catch-all error code
    ANDROID_UNKNOWN_ERROR(0x80000000, "Unknown error: generic catch-all from OMX layer"),

    // Android status codes
    BAD_TYPE(0x80000001, "Android error: bad argument type"),
    /**
     * From 0x80000001 up, these are negative ints just above Integer.MIN_VALUE, which is the
     * catch-all 0x80000000. toString still prints them as unsigned hex, for example "0x80000005".
     */
    FAILED_TRANSACTION(0x80000002, "Android error: failed binder transaction"),
    NOT_ENOUGH_DATA(0x80000003, "Android error: not enough data"),
    WOULD_BLOCK(0x80000004, "Android error: operation would block"),
    TIMED_OUT(0x80000005, "Android error: operation timed out"),
    UNKNOWN_TRANSACTION(0x80000006, "Android error: unknown binder transaction"),
    FDS_NOT_ALLOWED(0x80000007, "Android error: FDS not allowed"),

    // OMX core errors
    OMX_INSUFFICIENT_RESOURCES(0x80001000,
            "Insufficient resources to perform requested OMX operation"),
    /**
     * The OMX core codes run without gaps from 0x80001000 to 0x80001024. A new constant needs an
     * ID not used anywhere in this enum, or the lookup map keeps only one of the two constants.
     */
    OMX_UNDEFINED_ERROR(0x80001001,
            "The cause of the OMX error could not be determined"),
    OMX_INVALID_COMPONENT_NAME(0x80001002,
            "The OMX component name string was not valid"),
    OMX_COMPONENT_NOT_FOUND(0x80001003,
            "No OMX component with the specified name was found"),
    OMX_INVALID_COMPONENT(0x80001004,
            "The component did not have a \"OMX_ComponentInit\" or \"OMX_ComponentDeInit\" entry point"),
    OMX_BAD_PARAMETER(0x80001005,
            "One or more parameters were not valid"),
    OMX_NOT_IMPLEMENTED(0x80001006,
            "The requested OMX function is not implemented"),
    OMX_UNDERFLOW(0x80001007,
            "The OMX buffer was emptied before the next buffer was ready"),
    OMX_OVERFLOW(0x80001008,
            "The OMX buffer was not available when it was needed"),
    OMX_HARDWARE_ERROR(0x80001009,
            "The hardware failed to respond as expected"),
    OMX_INVALID_STATE(0x8000100a,
            "The OMX component is in the state OMX_StateInvalid"),
    OMX_STREAM_CORRUPT(0x8000100b,
            "The stream was found to be corrupt"),
    OMX_PORTS_NOT_COMPATIBLE(0x8000100c,
            "The OMX ports being connected are not compatible"),
    OMX_RESOURCES_LOST(0x8000100d,
            "The resources allocated to an idle OMX component have been lost, resulting in the component returning to the loaded state"),
    OMX_NO_MORE_INDICES(0x8000100e,
            "No more OMX indices can be enumerated"),
    OMX_VERSION_MISMATCH(0x8000100f,
            "The OMX component detected a version mismatch"),
    OMX_COMPONENT_NOT_READY(0x80001010,
            "The OMX component is not ready to return data at this time"),
    OMX_TIMEOUT(0x80001011,
            "There was a timeout in an OMX operation"),
    OMX_SAME_STATE_TRANSITION(0x80001012,
            "Attempt to transition into the OMX state we were already in"),
    OMX_RESOURCES_PREEMPTED(0x80001013,
            "Resources allocated to an executing or paused OMX component have been preempted, causing the component to return to the idle state"),
    OMX_PORT_UNRESPONSIVE_DURING_ALLOCATION(0x80001014,
            "A non-supplier OMX port sends this error to the IL client (via the EventHandler callback) during the allocation of buffers (on a transition from the LOADED to the IDLE state or on a port restart) when it deems that it has waited an unusually long time for the supplier to send it an allocated buffer via a UseBuffer call"),
    OMX_PORT_UNRESPONSIVE_DURING_DEALLOCATION(0x80001015,
            "A non-supplier OMX port sends this error to the IL client (via the EventHandler callback) during the deallocation of buffers (on a transition from the IDLE to LOADED state or on a port stop) when it deems that it has waited an unusually long time for the supplier to request the deallocation of a buffer header via a FreeBuffer call"),
    OMX_PORT_UNRESPONSIVE_DURING_STOP(0x80001016,
            "A supplier OMX port sends this error to the IL client (via the EventHandler callback) during the stopping of a port (either on a transition from the IDLE to LOADED state or a port stop) when it deems that it has waited an unusually long time for the non-supplier to return a buffer via an EmptyThisBuffer or FillThisBuffer call"),
    OMX_INCORRECT_STATE_TRANSITION(0x80001017,
            "Attempting an OMX state transition that is not allowed"),
    OMX_INCORRECT_STATE_OPERATION(0x80001018,
            "Attempting a command that is not allowed in the present OMX state"),
    OMX_UNSUPPORTED_SETTING(0x80001019,
            "The values in the OMX parameter or config structure are not supported"),
    OMX_UNSUPPORTED_INDEX(0x8000101a,
            "The OMX parameter or config indicated by the given index is not supported"),
    OMX_BAD_PORT_INDEX(0x8000101b,
            "The OMX port index supplied is incorrect"),
    OMX_PORT_UNPOPULATED(0x8000101c,
            "The OMX port has lost one or more of its buffers and is thus unpopulated"),
    OMX_COMPONENT_SUSPENDED(0x8000101d,
            "OMX component suspended due to temporary loss of resources"),
    OMX_DYNAMIC_RESOURCES_UNAVAILABLE(0x8000101e,
            "OMX component suspended due to an inability to acquire dynamic resources"),
    OMX_MBERRORS_IN_FRAME(0x8000101f,
            "Frame macroblock errors detected"),
    OMX_FORMAT_NOTDETECTED(0x80001020,
            "OMX component could not parse or determine the format of an input stream"),
    OMX_CONTENT_PIPE_OPEN_FAILED(0x80001021,
            "The content open operation failed"),
    OMX_CONTENT_PIPE_CREATION_FAILED(0x80001022,
            "The content creation operation failed"),
    OMX_SEPARATE_TABLES_USED(0x80001023,
            "Separate table information is being used"),
    OMX_TUNNELING_UNSUPPORTED(0x80001024,
            "Tunneling is unsupported by the OMX component"),

    // This is a special sentinel value, meaning we got some native error code that was not in the
    // above set. This is the default return result from fromErrorCode, which is specifically
    // intended to consume error codes that we've not yet seen before.
    //
    // (This value is the hex number 0x66666666.)
    UNKNOWN_PLAYBACK_ERROR(1717986918, "Unknown error from native playback component");

    // This conversion map backs the fromErrorCode method; it's populated programatically from the
    // named elements of the enum in the static constructor
    private static final Map<Integer, OMXILPlaybackError> mErrorCodeMap = new HashMap<Integer, OMXILPlaybackError>();
    static {
      // EnumSet.allOf iterates in declaration order. If two constants shared an ID, the later one
      // would silently replace the earlier in the map, and fromErrorCode could never return the
      // earlier one.
      for (OMXILPlaybackError errorType : EnumSet.allOf(OMXILPlaybackError.class)) {
        // The map is written only here, during class initialization, and is only read afterwards.
        // UNKNOWN_PLAYBACK_ERROR is put in too, so a native code of exactly 1717986918 counts as
        // matched.
        mErrorCodeMap.put(errorType.mID, errorType);
      }
    }

    // Persistent attributes for an individual OMXILPlaybackError instance
    private final int mID;
    /**
     * Used only to build the toString output.
     */
    private final String mDescription;

    /**
     * Converts an integer error code to an instance of OMXILPlaybackError. If we cannot actually
     * map the integer value to an instance from the enum, UNKNOWN_PLAYBACK_ERROR is returned. We
     * use an internal map for this which is populated from the enum's constants.
     *
     * @param intType the native error code we're trying to match
     * @return the error code type that we decided was associated with the numeric value passed in.
     */
    public static OMXILPlaybackError fromErrorCode(int intType) {

      // Never returns null, because every map value is a constant and misses fall back to the
      // sentinel. An unmatched code and the sentinel's own ID 1717986918 both yield
      // UNKNOWN_PLAYBACK_ERROR.
      return mErrorCodeMap.containsKey(intType)
          ? mErrorCodeMap.get(intType)
          : UNKNOWN_PLAYBACK_ERROR;
    }

    /*
     * @param intType the error code to check for membership in the OMXILPlaybackError
     * @return whether the passed value matches an entry from the enum's constants
     */
    public static boolean matchesErrorCode(int intType) {
        // True for every enum ID, including the sentinel's 1717986918.
        return mErrorCodeMap.containsKey(intType);
    }

    /**
     * Represent the error type semi-readably, as a combination of its name and readable information
     * about the kind of error it is.
     */
    public String toString() {
        // %x prints the int's two's-complement bits. PERMISSION_DENIED gives "error 0xffffffff:
        // PERMISSION_DENIED: EPERM (permission denied)", and AIV_PLAY_OUT_OF_MEMORY gives "error
        // 0xbad00200: ...".
        return String.format("error 0x%x: %s: %s", mID, name(), mDescription);
    }

    /**
     * Runs once per constant, before the static block fills the map, so it cannot use
     * mErrorCodeMap.
     */
    private OMXILPlaybackError(final int id, final String description) {
        mID = id;
        mDescription = description;
    }

    /**
     * @return the numeric ID associated with the error code
     */
    public int getID() {
        // Returns the signed value. Compare it against native codes with ==, as OMXILRenderer
        // does, and not against their unsigned form.
        return mID;
    }

}
