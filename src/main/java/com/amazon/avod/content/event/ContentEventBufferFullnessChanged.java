package com.amazon.avod.content.event;

/**
 * Posted when the amount of content buffered ahead of the playhead changes.
 */
public class ContentEventBufferFullnessChanged {
    private final long mBufferFullnessInNanos;

    public ContentEventBufferFullnessChanged(final long bufferFullnessInNanos) {
        mBufferFullnessInNanos = bufferFullnessInNanos;
    }

    public long getBufferFullnessInNanos() {
        return mBufferFullnessInNanos;
    }
}
