package com.amazon.avod.playback.event;

/**
 * Posted once the preroll of a title has played or been skipped.
 */
public class PrerollCompleteEvent {
}
