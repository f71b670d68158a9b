package com.amazon.avod.event;

import com.amazon.avod.content.event.ContentManagementEventBus;

/**
 * The event bus of one playback session: playback components post their events here and the
 * reporters and listeners registered on it receive them through their Subscribe methods.
 */
public class PlaybackEventTransport extends ContentManagementEventBus {
}
