// Stand-in for NanoHTTPD 3's org.nanohttpd.protocols.http.response.Status: the HTTP statuses used.
package org.nanohttpd.protocols.http.response;

/**
 * Only two statuses here; NanoHTTPD 3's enum defines many more.
 */
public enum Status {
    OK(200, "OK"),
    NOT_FOUND(404, "Not Found");

    private final int requestStatus;
    private final String description;

    Status(int requestStatus, String description) {
        this.requestStatus = requestStatus;
        this.description = description;
    }

    public int getRequestStatus() {
        return requestStatus;
    }

    public String getDescription() {
        return requestStatus + " " + description;
    }
}
