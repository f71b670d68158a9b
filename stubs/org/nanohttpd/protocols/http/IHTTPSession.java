// Stand-in for NanoHTTPD 3's org.nanohttpd.protocols.http.IHTTPSession (not served on Maven Central):
// one request received by the server, as the app's offline web server reads it.
package org.nanohttpd.protocols.http;

public interface IHTTPSession {
    /** The request path, percent-decoded, without the query string. */
    String getUri();
}
