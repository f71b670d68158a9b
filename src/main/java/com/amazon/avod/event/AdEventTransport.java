package com.amazon.avod.event;

import com.amazon.avod.content.event.ContentManagementEventBus;

/**
 * The event bus on which ad playback (breaks, clips, ad errors) is posted for the ad reporters.
 */
public class AdEventTransport extends ContentManagementEventBus {
}
