package com.amazon.avod.qahooks;

import android.content.Intent;

/**
 * A QA-only feature that can be activated through {@link QAAutomationTestHooks} and is driven by
 * the intents sent to it.
 */
public interface QATestFeature {
    /**
     * Acts on a QA intent addressed to this feature.
     */
    void handleIntent(Intent intent);
}
