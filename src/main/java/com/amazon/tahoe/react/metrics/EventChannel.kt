/*
 * Names the channels that events are routed to; fromName maps a channel string back to its
 * constant and returns null for unknown names.
 */
package com.amazon.tahoe.react.metrics

enum class EventChannel(val channelName: String) {
    BUSINESS("business"),
    PERFORMANCE("performance"),
    OPERATIONAL("operational"),
    LOG("log"),
    KEY_PERFORMANCE_EVENT("keyPerformanceEvent"),
	VIDEO_EVENT("video_event");

	companion object {
		private val channelsMap = values().associateBy(EventChannel::channelName)

		fun fromName(channelName : String) = channelsMap[channelName]
	}
}
