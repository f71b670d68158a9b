package com.valvovik.sye.syeClient.playerListeners

import com.valvovik.sye.syeClient.generated.enums.cEA708.ServiceIndex

/**
 * Told which CEA-708 caption services the stream carries.
 */
interface IDTVClosedCaptionListener {
    fun onAvailableClosedCaptionsServices(services: List<ServiceIndex>)
}
