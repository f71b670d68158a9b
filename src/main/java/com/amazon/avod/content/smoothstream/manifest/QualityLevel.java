package com.amazon.avod.content.smoothstream.manifest;

/**
 * Quality level object for a video stream, as parsed from a MS Streaming Manifest
 */
public interface QualityLevel {
    /**
     * @return the format of the codec data, ex H264 or AACL
     */
    String getFourCC();

    /**
     * @return the bitrate of the stream in kbps
     */
    int getBitrate();

    /**
     * @return a string representing the codec data contained within the audio/video stream
     */
    String getCodecData();

    /**
     * @return the timeScale for this stream
     */
    long getTimeScale();

    /**
     * Gets the NAL Unit length field length in bytes for video streams, commonly either 3 or 4.
     * Will be -1 for non-video streams (such as audio).
     */
    int getNalUnitlengthField();

    /**
     * Gets the video framerate
     */
    float getFrameRate();
}
