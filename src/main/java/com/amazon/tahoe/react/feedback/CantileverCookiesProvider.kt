/*
 * Builds the list of cookie strings that describe the app, device, network, locale and signed-in
 * account, all scoped to the /csad path. get() wraps each named value in a Cookie and renders it
 * as text. Every value comes from a computed property, so each call to get() reads the package
 * manager, build info, device data store, connectivity service, default locale, Pfm and the
 * account manager again. A lookup that throws falls back to a placeholder value rather than
 * failing the whole list.
 */
package com.amazon.tahoe.react.feedback

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Build
import com.amazon.identity.auth.device.api.DeviceDataStore
import com.amazon.identity.auth.device.api.DeviceDataStoreException
import com.amazon.tahoe.react.auth.AmazonAccountManager
import com.amazon.tahoe.react.log.Logger
import com.amazon.tahoe.react.utils.Pfm
import java.util.Locale

class CantileverCookiesProvider(
        val context: Context,
        val accountManager: AmazonAccountManager) {
    /**
     * Renders as "name=value; Path=path;", so Cookie("osName", "Android") gives "osName=Android;
     * Path=/csad;". A null value is written by the string template as the text "null".
     */
    class Cookie(val name: String, val value: String?, val path: String = CANTILEVER_COOKIE_PATH) {
        override fun toString(): String {
            return "$name=$value; Path=$path;"
        }
    }

    /**
     * Returns a List of all the required cookies for the CSAD JS integration
     */
    fun get(): List<String> {
        // Thirteen cookies in a fixed order. Only the device type is a fixed value, and every
        // cookie keeps the default /csad path.
        val cookies = listOf(
            Cookie(APP_NAME, appName),
            Cookie(APP_VERSION_CODE, appVersionCode),
            Cookie(OS_VERSION, osVersion),
            Cookie(OS_NAME, osName),
            Cookie(DEVICE_NAME, deviceName),
            Cookie(DEVICE_TYPE, "<DEVICE_TYPE_ID>"),
            Cookie(DEVICE_SERIAL_NUMBER, deviceSerialNumber),
            Cookie(MANUFACTURER, manufacturer),
            Cookie(CONNECTIVITY, connectivityTypeName),
            Cookie(DISPLAY_LOCALE, displayLocale),
            Cookie(APP_MARKETPLACE, appMarketplace),
            Cookie(THEME, theme),
            Cookie(CUSTOMER_ID, customerId))
        return cookies.map { it.toString() }
    }

    /**
     * May be null, and the cookie then carries the text "null".
     */
    private val customerId: String?
        get() = accountManager.primaryAccount

    private val appName: String
        get() = context.packageName

    private val appVersionCode: String
        get() {
            // Stays -1 when the package lookup throws, so the cookie reads "appVersionCode=-1" and
            // the rest of the list is still built.
            var versionCode = -1
            try {
                val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                versionCode = pInfo.versionCode
            } catch (e: PackageManager.NameNotFoundException) {
                Logger.warn(TAG, "Unable to find app info from package manager.")
            }
            return versionCode.toString()
        }

    private val osVersion: String
        get() = Build.VERSION.SDK_INT.toString()

    private val osName: String
        get() = "Android"

    private val deviceName: String
        get() = Build.MODEL

    private val deviceSerialNumber: String
        get() {
            try {
                return DeviceDataStore
                    .getInstance(context)
                    .getValue("Device Serial Number")
            } catch (e: DeviceDataStoreException) {
                Logger.warn(TAG, "Unable to fetch device serial number.")
            }

            // Reached only after the device data store throws, which gives the cookie
            // "deviceSerialNumber=; Path=/csad;".
            return ""
        }

    private val manufacturer: String
        get() = Build.MANUFACTURER

    private val connectivityTypeName: String
        get() {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE)
                    as ConnectivityManager
            val activeNetworkInfo = connectivityManager.activeNetworkInfo
            // Empty string when there is no active network; otherwise the type name of the active
            // network.
            return activeNetworkInfo?.typeName ?: ""
        }

    private val displayLocale: String
        get() = Locale.getDefault().toString()

    /**
     * Null when Pfm.peek() returns null, which the cookie then carries as "null".
     */
    private val appMarketplace: String?
        get() = Pfm.peek()?.name

    private val theme: String
        get() = "light"

    companion object {
        const val APP_NAME = "appName"
        const val APP_VERSION_CODE = "appVersionCode"
        const val OS_VERSION = "osVersion"
        const val OS_NAME = "osName"
        const val DEVICE_NAME = "deviceName"
        const val DEVICE_TYPE = "deviceType"
        const val DEVICE_SERIAL_NUMBER = "deviceSerialNumber"
        const val MANUFACTURER = "manufacturer"
        const val CONNECTIVITY = "connectivity"
        const val DISPLAY_LOCALE = "displayLocale"
        const val APP_MARKETPLACE = "appMarketplace"
        const val THEME = "theme"
        const val CUSTOMER_ID = "customerId"

        const val CANTILEVER_COOKIE_PATH = "/csad"
        const val TAG = "CantileverCookiesProvider"
    }
}
