package com.amazon.avod.playback.sye.events;

/**
 * Posted when the live stream's UDP traffic is found blocked.
 */
public class SyeUDPBlockEvent {
}
