package com.valvovik.sye.syeClient.playerListeners

import com.valvovik.sye.syeClient.timeshift.ISyeTimelineInfo

/**
 * Told of every new timeline of the playing channel.
 */
interface ITimelineListener {
    fun onTimelineUpdate(timeline: ISyeTimelineInfo)
}
