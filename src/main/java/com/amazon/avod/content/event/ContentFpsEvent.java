package com.amazon.avod.content.event;

/**
 * Posted with the frame rate of the content being played.
 */
public class ContentFpsEvent {
    private final double mFramesPerSecond;

    public ContentFpsEvent(final double framesPerSecond) {
        mFramesPerSecond = framesPerSecond;
    }

    public double getFramesPerSecond() {
        return mFramesPerSecond;
    }
}
