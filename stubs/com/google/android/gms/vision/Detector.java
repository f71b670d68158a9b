// Stand-in for Play services vision's com.google.android.gms.vision.Detector (an AAR with a device
// model behind it): holds the processor that detections would be passed to. No frames reach it here,
// so it detects nothing.
package com.google.android.gms.vision;

public class Detector<T> {
    private Processor<T> processor;

    public void setProcessor(Processor<T> processor) {
        this.processor = processor;
    }

    /** Whether the detector's model is on the device; the stand-in has none to wait for. */
    public boolean isOperational() {
        return true;
    }

    public void release() {
        processor = null;
    }

    /** Receives the detections of each frame. */
    public interface Processor<T> {
    }

    /** The items found in one frame. */
    public static class Detections<T> {
    }
}
