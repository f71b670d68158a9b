package com.amazon.avod.content.urlvending

import com.amazon.avod.content.event.ContentManagementEventBus

/**
 * This QoE evaluator uses features that are based on both playback statuses and network conditions.
 */
class QoeEvaluatorUsingPlaybackAndNetworkFeatures(contentEventDispatcher: ContentManagementEventBus, qoeConfig: QoeConfigInterface) :
        QoeEvaluator(contentEventDispatcher, qoeConfig) {
    override fun reCalculateQoe() {
        // Bitrate, front buffer and bandwidth terms raise the score. Latency, manifest latency,
        // buffering time and buffering count lower it.
        qoeValue = bitrateInput + frontBufferSizeInput + bandwidthChangeInput -
                latencyChangeInput - manifestLatencyChangeInput - timeSpentBufferingInput -
                numOfBufferingEventInput + bandwidthInput - latencyInput - manifestLatencyInput
    }
}
