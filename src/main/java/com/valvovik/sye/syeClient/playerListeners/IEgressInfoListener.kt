package com.valvovik.sye.syeClient.playerListeners

/**
 * Told how the player reaches the egress serving its stream, and when the first frame showed.
 */
interface IEgressInfoListener {
    fun onEgressAllocated(allocationTimeMillis: Int)
    fun onEgressContact(timeToResponseMillis: Int)
    fun onTimeToFirstFrame(egressTTFFMillis: Int, totalTTFFMillis: Int)
}
