package com.amazon.tahoe.react.configurations

import android.content.Context
import com.amazon.tahoe.react.log.Logger
import com.amazon.tahoe.react.utils.Pfm
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * This class reads the PFM and loads the corresponding marketplace
 * configuration from JSON file
 */
object MarketplaceConfigurationsProvider {
    private val TAG = MarketplaceConfigurationsProvider::class.java.simpleName
    private lateinit var marketplaceConfigurations: Map<String, Any>

    /**
     * Get the marketplace configurations from the JSON file configurations_[PFM].json
     */
    fun loadMarketplaceConfigurations(context: Context, pfm: Pfm?) {
        // A null PFM falls back to the US configuration.
        val pfmString = pfm ?: Pfm.US
        val configFileName = "freeTimeMarketplaceConfigurations/configurations_$pfmString.json"
        Logger.info(TAG, "Loading configurations file: $configFileName")

        try {
            context.applicationContext.assets.open(configFileName).bufferedReader().use {
                val content = it.readText()

                // Gson reads untyped JSON numbers into this map as Double, so callers must cast
                // accordingly.
                marketplaceConfigurations = Gson().fromJson<Map<String, Any>>(
                    content,
                    object : TypeToken<Map<String, Any>>() {}.type
                )
            }
        } catch (exception: Exception) {
            Logger.error(TAG, "Cannot load marketplace configurations. Error: $exception")
            // The exception is rethrown so a missing or malformed file fails the load. The map is
            // assigned only after a successful parse.
            throw exception
        }
    }

    /**
     * get the marketplace configuration value for the key
     */
    operator fun get(configKey: String): Any? {
        // Before a successful load this returns null instead of throwing on the uninitialised map.
        return if (::marketplaceConfigurations.isInitialized) marketplaceConfigurations[configKey] else null
    }
}
