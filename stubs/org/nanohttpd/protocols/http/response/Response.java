// Stand-in for NanoHTTPD 3's org.nanohttpd.protocols.http.response.Response: a status, a MIME type
// and a body of known length, written to the client as an HTTP/1.1 response.
package org.nanohttpd.protocols.http.response;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class Response {
    private final Status status;
    private final String mimeType;
    private final InputStream data;
    private final long contentLength;

    private Response(Status status, String mimeType, InputStream data, long contentLength) {
        this.status = status;
        this.mimeType = mimeType;
        this.data = data;
        this.contentLength = contentLength;
    }

    public static Response newFixedLengthResponse(Status status, String mimeType, InputStream data, long totalBytes) {
        return new Response(status, mimeType, data, totalBytes);
    }

    public static Response newFixedLengthResponse(Status status, String mimeType, String txt) {
        byte[] bytes = txt.getBytes(StandardCharsets.UTF_8);
        return new Response(status, mimeType, new ByteArrayInputStream(bytes), bytes.length);
    }

    /** Writes the status line, the headers and the body, then closes the body stream. */
    public void send(OutputStream out) throws IOException {
        String head = "HTTP/1.1 " + status.getDescription() + "\r\n"
                + "Content-Type: " + mimeType + "\r\n"
                + "Content-Length: " + contentLength + "\r\n"
                + "Connection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        try (InputStream in = data) {
            byte[] buffer = new byte[8192];
            long left = contentLength;
            int read;
            while (left > 0 && (read = in.read(buffer, 0, (int) Math.min(buffer.length, left))) > 0) {
                out.write(buffer, 0, read);
                left -= read;
            }
        }
        out.flush();
    }
}
