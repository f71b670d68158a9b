package com.amazon.avod.qos.reporter;

/**
 * Enumeration of the types of user interface components that may cause/detect playback events
 */
public enum InterfaceType
{
    NextUpCard,
    SkipCard,
    Background,
    Spinner,
    TrickPlay,
    Notification;

    @Override
    public String toString() {
        // Returns the constant name, e.g. "NextUpCard", the same as name().
        return name();
    }

}
