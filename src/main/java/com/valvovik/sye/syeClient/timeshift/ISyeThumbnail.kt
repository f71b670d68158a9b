package com.valvovik.sye.syeClient.timeshift

/**
 * A still image of the channel at a moment of its timeline; empty data when there is none.
 */
interface ISyeThumbnail {
    val utcTimeMillis: Long
    val data: ByteArray
}
