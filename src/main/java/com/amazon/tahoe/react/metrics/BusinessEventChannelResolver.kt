/*
 * Chooses the Kinesis stream name for business events from two inputs: whether the recorder key is
 * AUTH, and whether the debug panel asks for the gamma stream. The companion's literal names are
 * overwritten with KinesisConstants values when the class is initialized, so reads see the
 * constants' values.
 */
package com.amazon.tahoe.react.metrics

import com.amazon.tahoe.react.debugpanel.DebugPanelManager
import com.amazon.tahoe.react.kinesis.KinesisConstants
import com.amazon.tahoe.react.kinesis.KinesisRecorderKey

class BusinessEventChannelResolver(
	private val debugPanelManager: DebugPanelManager) {
	companion object {
		var UNAUTH_DEBUG_CHANNEL = "NorthstarAndroidMetricsGamma"
			private set
		var UNAUTH_RELEASE_CHANNEL = "NorthstarAndroidMetricsProd"
			private set
		var AUTH_DEBUG_CHANNEL = "NorthstarAndroidAuthGamma"
			private set
		var AUTH_RELEASE_CHANNEL = "NorthstarAndroidAuthProd"
			private set

		init {
			UNAUTH_DEBUG_CHANNEL = KinesisConstants.unauthGammaStreamName
			UNAUTH_RELEASE_CHANNEL = KinesisConstants.unauthProdStreamName
			AUTH_DEBUG_CHANNEL = KinesisConstants.authGammaStreamName
			AUTH_RELEASE_CHANNEL = KinesisConstants.authProdStreamName
		}
	}

	/**
	 * Any key other than AUTH, including the default, resolves to an unauthenticated stream.
	 */
	fun getChannelForAuthStatus(recorderKey: KinesisRecorderKey = KinesisRecorderKey.UNAUTH): String {
		return if (recorderKey === KinesisRecorderKey.AUTH) {
			getChannelForCorrectScheme(AUTH_DEBUG_CHANNEL, AUTH_RELEASE_CHANNEL)
		} else {
			getChannelForCorrectScheme(UNAUTH_DEBUG_CHANNEL, UNAUTH_RELEASE_CHANNEL)
		}
	}

	private fun getChannelForCorrectScheme(
			debugChannel: String,
			releaseChannel: String): String {
		// The flag is read on every call rather than cached, so a change in it takes effect on the
		// next lookup.
		return if (debugPanelManager.shouldUseGammaStreamForKinesis) {
			debugChannel
		} else {
			releaseChannel
		}
	}

}
