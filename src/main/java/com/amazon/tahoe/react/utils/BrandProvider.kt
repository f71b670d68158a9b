/*
 * Supplies brand display strings; the dashboard name is German only when Pfm.peek() returns
 * Pfm.DE.
 */
package com.amazon.tahoe.react.utils

object BrandProvider {
    fun getFreeTimeBrand(): String = "FreeTime"
    fun getFreeTimeSubscriptionBrand(): String = "FreeTime Unlimited"

    val parentDashboardBrand: String
        get() = if (Pfm.DE == Pfm.peek()) "Eltern Dashboard" else "Parent Dashboard"
}
