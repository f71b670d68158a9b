package com.valvovik.sye.syeClient.closedCaptions

/**
 * Captions to show at one moment; tokens are the text rows, top to bottom.
 */
interface CaptionData {
    fun getType(): CCType
    val tokens: List<String>
}
