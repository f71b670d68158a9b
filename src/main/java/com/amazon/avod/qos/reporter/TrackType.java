package com.amazon.avod.qos.reporter;

/**
 * The kinds of track reported in Aloysius track events.
 */
public enum TrackType {
    Audio;
}
