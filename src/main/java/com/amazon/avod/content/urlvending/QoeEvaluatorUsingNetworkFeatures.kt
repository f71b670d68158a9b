package com.amazon.avod.content.urlvending

import com.amazon.avod.content.event.ContentManagementEventBus

/**
 * This QoE evaluator uses only features that are based on network conditions.
 */
class QoeEvaluatorUsingNetworkFeatures(contentEventDispatcher: ContentManagementEventBus, qoeConfig: QoeConfigInterface) :
        QoeEvaluator(contentEventDispatcher, qoeConfig) {
    override fun reCalculateQoe() {
        // Bandwidth terms raise the score and latency terms lower it. Bitrate, buffer and
        // buffering inputs are ignored by this model.
        qoeValue = bandwidthChangeInput - latencyChangeInput - manifestLatencyChangeInput +
                bandwidthInput - latencyInput - manifestLatencyInput
    }
}
