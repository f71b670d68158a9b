package com.amazon.avod.media

import com.google.common.base.Preconditions

/**
 * Defines the various video stream formats.
 *
 * fourCC: 4-character code used to identify a stream format
 */
@SuppressWarnings("checkstyle:MemberName")
enum class VideoStreamType(val fourCC: String) {
    /** This Video Stream is encoded as H264. BufferType: AVC1 */
    H264("AVC1"),
    /** This Video Stream is encoded as H265. BufferType: HEV1 */
    H265("HEV1"),
    /** This Video Stream is encoded as Dolby Vision. BufferType: DVHE */
    DVHE("DVHE");

    /**
     * Runs for every constant when the enum loads, so a code that is not 4 characters long makes
     * the enum class fail to initialize.
     */
    init {
        Preconditions.checkArgument(fourCC.length == 4, "fourCC must be 4 characters long")
    }
}
