/*
 * Opens an HTTP connection for a URL or URL string, setting 60000 ms connect and read timeouts.
 */
package com.amazon.tahoe.react.youtube

import java.net.HttpURLConnection
import java.net.URL

/**
 * This class encapsulates how we open HttpURLConnections.
 */
internal object HttpURLConnectionFactory {
    fun openHttpUrlConnection(url: URL): HttpURLConnection {
        (url.openConnection() as HttpURLConnection).let {
            it.connectTimeout = 60000
            it.readTimeout = 60000
            return it
        }
    }

    /**
     * A malformed string makes the URL constructor throw MalformedURLException before any
     * connection opens.
     */
    fun openHttpUrlConnection(url: String) = openHttpUrlConnection(URL(url))
}
