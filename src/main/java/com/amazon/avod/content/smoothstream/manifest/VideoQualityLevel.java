package com.amazon.avod.content.smoothstream.manifest;

/**
 * Quality level of a video stream. getClosestQualityLevelWithResolutionCap returns this type.
 */
public interface VideoQualityLevel extends QualityLevel {
    /**
     * @return An estimate approximating the maximum height content in the stream could be in;
     *  this may deviate from the actual height due to aspect ratio differences.
     */
    int getMaxHeight();

    /**
     * @return An estimate approximating the maximum width content in the stream could be in;
     *  this may deviate from the actual width due to aspect ratio differences.
     */
    int getMaxWidth();

    /**
     * @return True if this stream contains HD content, else false.
     */
    boolean isHD();
}
