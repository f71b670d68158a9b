package com.valvovik.sye.syeClient

import android.os.Bundle

/**
 * The <code>SyeAPIConfig</code> holds additional settings for the SyeClient.
 */
class SyeAPIConfig {

    /**
     * settings is process-wide and each constructor replaces it. get() returns the Bundle of the
     * config created last, and the caller's Bundle is stored and returned as is, not copied.
     */
    companion object {

        private var settings: Bundle = Bundle()

        /**
         * Returns the additional settings.
         *
         * @return the settings bundle of the most recently created config.
         */
       @JvmStatic fun get(): Bundle {
            return settings
        }
    }

    /**
     * Creates a config with empty settings.
     */
    constructor() {
        settings = Bundle()
    }

    constructor(additionalSettings: Bundle) {
        settings = additionalSettings
    }

}
