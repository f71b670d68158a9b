package com.valvovik.sye.syeClient.closedCaptions

/**
 * A view that shows captions.
 */
interface CaptionView {
    fun render(syeCCObject: CaptionData)
}
