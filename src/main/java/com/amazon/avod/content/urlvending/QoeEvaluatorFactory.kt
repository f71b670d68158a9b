/*
 * Builds a QoE evaluator by picking the subclass from the configured model type and passing the
 * event bus and config to it unchanged. The two subclasses differ only in which weighted inputs
 * their reCalculateQoe combines.
 */
package com.amazon.avod.content.urlvending

import com.amazon.avod.content.event.ContentManagementEventBus
import com.amazon.avod.util.DLog

object QoeEvaluatorFactory {
    fun newQoeEvaluator(contentEventDispatcher: ContentManagementEventBus, qoeConfig: QoeConfigInterface): QoeEvaluator {
        val qoeEvaluator: QoeEvaluator
        if (qoeConfig.qoeModelType == QoeModelType.MODEL_USING_PLAYBACK_AND_NETWORK_FEATURES) {
            DLog.logf("QoeEvaluator is created with MODEL_USING_PLAYBACK_AND_NETWORK_FEATURES.")
            qoeEvaluator = QoeEvaluatorUsingPlaybackAndNetworkFeatures(contentEventDispatcher, qoeConfig)
        } else {
            DLog.logf("QoeEvaluator is created with MODEL_USING_NETWORK_FEATURES.")
            qoeEvaluator = QoeEvaluatorUsingNetworkFeatures(contentEventDispatcher, qoeConfig)
        }
        return qoeEvaluator
    }
}
