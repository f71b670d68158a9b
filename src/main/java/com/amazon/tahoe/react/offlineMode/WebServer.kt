package com.amazon.tahoe.react.offlineMode

import android.content.Context
import com.amazon.tahoe.react.log.Logger
import org.nanohttpd.protocols.http.IHTTPSession
import org.nanohttpd.protocols.http.NanoHTTPD
import org.nanohttpd.protocols.http.response.Response
import org.nanohttpd.protocols.http.response.Status
import java.io.File
import java.io.FileInputStream
import java.io.IOException

/**
 * This is an embedded Web Server using the library NanoHTTPD. It listens on port [PORT]
 * and provides the files of the given game that are stored locally on the device.
 */
class WebServer(
        private val context: Context,
        private val gameName: String
) : NanoHTTPD(PORT) {

    override fun handle(session: IHTTPSession): Response {
        if (session.uri != null) {
            try {
                // canonicalFile resolves ".", ".." and symbolic links, so the prefix check below
                // compares real locations.
                val rootDirectory = context.getDir(gameName, Context.MODE_PRIVATE).canonicalFile

                // Example: uri "/index.html" resolves to index.html directly inside the game
                // folder.
                val file = File(rootDirectory, session.uri).canonicalFile

                // Paths outside the game folder, and the folder itself (uri "/"), fall through to
                // the 404 below.
                if (file.path.startsWith(rootDirectory.path + File.separator)) {
                    // A directory inside the root fails to open here; the IOException is logged
                    // and 404 is returned.
                    val inputStream = FileInputStream(file)
                    return Response.newFixedLengthResponse(
                            Status.OK,
                            getMimeTypeOrDefault(session.uri),
                            inputStream,
                            file.length())
                }
            } catch (exception: IOException) {
                Logger.error(TAG, "Could not send response, file not found", exception)
            }
        }

        // Only IOException is caught above; any other exception leaves this method.
        return Response.newFixedLengthResponse(Status.NOT_FOUND, DEFAULT_MIME_TYPE, "Not Found")

    }

    /**
     * Finds mime-type based on the end of a given URI. If the URI has an
     * unknown mime-type, it will return the default MIME TYPE FOR UNKNOWN URIs.
     *
     * @param requestUri
     *  The request URI from the session
     *
     * @return the MIME TYPE associated with given URI
     */
    private fun getMimeTypeOrDefault(requestUri: String): String {
        // With no dot, the whole URI becomes the key and misses. The lookup is case-sensitive, so
        // "PNG" falls back to the default.
        val uriEnding = requestUri.substringAfterLast(".")
        if (MIME_TYPES[uriEnding] == null) {
            Logger.error(TAG, "Could not find mime type: $uriEnding")
        }

        return MIME_TYPES[uriEnding] ?: DEFAULT_MIME_TYPE
    }

    companion object {
        const val TAG = "Httpd WebServer"
        /**
         * Passed to NanoHTTPD as the port to listen on.
         */
        const val PORT = 8080

        // Mime-type for in the case we do not recognize the content type or if the request
        // is a plain text request
        const val DEFAULT_MIME_TYPE = "text/plain"

        /**
         * Keys being the ending of a URI or the mime type that can be found within a URI
         * and mapped to the value: the mime-type or content type that will be in an HTTP response
         */
        private val MIME_TYPES = mapOf(
                "html" to "text/html",
                "css" to "text/css",
                "txt" to "text/plain",

                "js" to "application/javascript",
                "json" to "application/json",
                "ExportJson" to "application/json",
                "xml" to "application/xml",
                "wasm" to "application/wasm",

                "ico" to "image/x-icon",
                "gif" to "image/gif",
                "jpg" to "image/jpeg",
                "jpeg" to "image/jpeg",
                "png" to "image/png",
                "svg" to "image/svg+xml",

                "aac" to "audio/aac",
                "mp3" to "audio/mpeg",
                "ogg" to "audio/ogg",
                "wav" to "audio/wav",
                "webm" to "video/webm",

                "ttf" to "font/ttf",
                "woff" to "font/woff",
                "woff2" to "font/woff2",
                "otf" to "font/otf",

                // Possible binary files
                "bin" to "application/octet-stream",
                "fnt" to "application/octet-stream",
                "cmp" to "application/octet-stream",
                "awd" to "application/octet-stream",
                "scml" to "application/x-spriter",
                "glsl" to "text/plain"
        )
    }
}
