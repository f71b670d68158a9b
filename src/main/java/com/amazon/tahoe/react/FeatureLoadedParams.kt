package com.amazon.tahoe.react

import android.os.Bundle

/**
 * A feature screen that can tell the params it was loaded with, so it can be loaded again.
 */
interface FeatureLoadedParams {
    fun loadedParams(): Bundle
}
