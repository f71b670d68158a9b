/*
 * Reports whether the device has any active network, and whether that active network is Wi-Fi, by
 * asking the system ConnectivityManager from the given context. Nothing is cached, so each call
 * reads the current state.
 */
package com.amazon.tahoe.react.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build

object Connectivity {

    /**
     * Checks if there is any network connectivity
     */
    fun isConnected(context: Context): Boolean {
        val connectivityManager = getConnectivityManager(context)
        val activeNetwork = connectivityManager.activeNetworkInfo
        // No active network (null info) counts as not connected.
        return activeNetwork?.isConnected ?: false
    }

    fun isWifiConnected(context: Context): Boolean {
        val connectivityManager = getConnectivityManager(context)
        // API 23 and up checks the transports of the active network. Older versions fall back to
        // the deprecated network type.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val activeNetwork = connectivityManager.activeNetwork
            val networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
            // With no active network the capabilities are null, so the result is false.
            networkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ?: false
        } else {
            @Suppress("DEPRECATION")
            val activeNetwork = connectivityManager.activeNetworkInfo
            // Null network info never equals TYPE_WIFI, so having no network gives false.
            activeNetwork?.type == ConnectivityManager.TYPE_WIFI
        }
    }

    private fun getConnectivityManager(context: Context) =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
}
