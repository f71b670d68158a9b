// Stand-in for NanoHTTPD 3's org.nanohttpd.protocols.http.NanoHTTPD (not served on Maven Central):
// a small HTTP/1.1 server on the loopback interface that answers each GET through handle().
package org.nanohttpd.protocols.http;

import org.nanohttpd.protocols.http.response.Response;
import org.nanohttpd.protocols.http.response.Status;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;

public abstract class NanoHTTPD {
    private final int myPort;
    private volatile ServerSocket myServerSocket;
    private volatile Thread myThread;

    public NanoHTTPD(int port) {
        myPort = port;
    }

    /** Answers one request. */
    public Response handle(IHTTPSession session) {
        return Response.newFixedLengthResponse(Status.NOT_FOUND, "text/plain", "Not Found");
    }

    /**
     * Binds the port and serves on a background thread until stop().
     *
     * @param timeout read timeout of each connection in milliseconds
     * @param daemon whether the serving threads are daemon threads
     */
    public void start(final int timeout, boolean daemon) throws IOException {
        final ServerSocket serverSocket = new ServerSocket(myPort, 50, InetAddress.getLoopbackAddress());
        serverSocket.setReuseAddress(true);
        myServerSocket = serverSocket;
        Thread listener = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    final Socket socket = serverSocket.accept();
                    socket.setSoTimeout(timeout);
                    Thread worker = new Thread(() -> serve(socket));
                    worker.setDaemon(daemon);
                    worker.start();
                } catch (IOException e) {
                    // The socket was closed by stop(), or the accept failed: the loop checks again.
                }
            }
        }, "NanoHttpd Main Listener");
        listener.setDaemon(daemon);
        myThread = listener;
        listener.start();
    }

    /** Closes the server socket and, like NanoHTTPD 3, waits for the listener, so the port is free on return. */
    public void stop() {
        ServerSocket serverSocket = myServerSocket;
        myServerSocket = null;
        if (serverSocket != null) {
            try {
                serverSocket.close();
                myThread.join();
            } catch (IOException | InterruptedException ignored) {
                // already closed, or interrupted while waiting
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            String requestLine = reader.readLine();
            if (requestLine == null) {
                return;
            }
            String line;
            while ((line = reader.readLine()) != null && !line.isEmpty()) {
                // headers are not used
            }
            String[] parts = requestLine.split(" ");
            final String uri = parts.length > 1 ? decodePath(parts[1]) : null;
            handle(() -> uri).send(s.getOutputStream());
        } catch (IOException e) {
            // the client went away
        }
    }

    private static String decodePath(String target) {
        try {
            return new URI(target).getPath();
        } catch (URISyntaxException e) {
            int query = target.indexOf('?');
            return query < 0 ? target : target.substring(0, query);
        }
    }
}
