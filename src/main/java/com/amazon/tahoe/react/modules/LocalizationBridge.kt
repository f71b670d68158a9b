/*
 * Formats prices for JavaScript with LocalizationUtils and delivers the results by promise. Each
 * method rejects with code "Error" when either argument is null; otherwise it resolves with the
 * formatted output.
 */
package com.amazon.tahoe.react.modules

import com.amazon.tahoe.react.utils.LocalizationUtils
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray

class LocalizationBridge(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
    override fun getName() = LocalizationBridge::class.java.simpleName

    /**
     * Localizes a price in the given currency into a human readable price.
     */
    @ReactMethod
    fun localizePrice(price: Double?, currencyCode: String?, promise: Promise) {
        // The parameters are nullable because JavaScript may send null. This check lets the
        // utility receive non-null values.
        if (price != null && currencyCode != null) {
            promise.resolve(LocalizationUtils.localizePrice(price, currencyCode));
        } else {
            promise.reject("Error", "Price ${price} is null or currencyCode ${currencyCode} is null")
        }
    }

    /**
     * Localizes a list of prices in the given currency into human readable prices.
     */
    @ReactMethod
    fun localizePrices(prices: ReadableArray?, currencyCode: String?, promise: Promise) {
        if (prices != null && currencyCode != null) {
            // The bridge array is turned into a Kotlin list and cast to List<Double> for the
            // utility. The formatted result is wrapped back into a bridge array with
            // Arguments.fromList, so JavaScript receives an array.
            promise.resolve(Arguments.fromList(LocalizationUtils.localizePrices(prices.toArrayList() as List<Double>, currencyCode)))
        } else {
            promise.reject("Error", "Price ${prices} is null or currencyCode ${currencyCode} is null")
        }
    }
}
