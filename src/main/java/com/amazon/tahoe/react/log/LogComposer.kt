/*
 * Builds one text log line from an event name and its attribute map: a prefix with the current
 * time in UTC and the LogLevel attribute, then the event, then a bracketed list of network and
 * account attributes.
 */
package com.amazon.tahoe.react.log

import java.text.DateFormat
import java.util.Date
import java.util.HashMap
import java.util.TimeZone

internal class LogComposer {

	fun composeLog(event: String, attributes: HashMap<String, String>): String {
		return this.composePrefix(attributes) + " " + event + " " + this.composePostfix(attributes)
	}

	private fun composePrefix(attributes: HashMap<String, String>) : String {
		val formatter = DateFormat.getTimeInstance()
		formatter.timeZone = TimeZone.getTimeZone(UTC)
		val today = formatter.format(Date())
		val logLevel = attributes["LogLevel"]
		// With LogLevel INFO this gives [<time>]INFO: where the time has no date; a missing
		// LogLevel appears as the text null.
		return "[$today]$logLevel:"
	}

	private fun composePostfix(attributes: HashMap<String, String>) : String {
		// Present attributes are added as 'LABEL: value, ' in a fixed order, and only the customer
		// id entry adds the closing bracket; with just wifi true and id abc the result is [WIFI:
		// true, Current: abc].
		var userInfo = "["
		val network = attributes["connected_to_network"]
		if (network != null) {
			userInfo += "$NETWORK: $network, "
		}
		val wwan = attributes["connected_to_wwan"]
		if (wwan != null) {
			userInfo += "$WWAN: $wwan, "
		}
		val wifi = attributes["connected_to_wifi"]
		if (wifi != null) {
			userInfo += "$WIFI: $wifi, "
		}
		val primary = attributes["primary_directed_id"]
		if (primary != null) {
			userInfo += "$PRIMARY: $primary, "
		}
		val current = attributes["encrypted_customer_id"]
		if (current != null) {
			userInfo += "$CURRENT: $current]"
		}
		return userInfo
	}

    companion object {
	    const val UTC = "utc"
        const val NETWORK = "NETWORK"
        const val WWAN = "WWAN"
        const val WIFI = "WIFI"
        const val PRIMARY = "Primary"
        const val CURRENT = "Current"
    }
}
