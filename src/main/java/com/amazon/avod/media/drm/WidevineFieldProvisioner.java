/*
 * Provisions the Widevine client in one blocking step. It takes MediaDrm's provision request,
 * appends the request data to the default URL as a signedRequest parameter, posts to that URL and
 * hands the answer back to MediaDrm. An I/O failure, a non-200 answer or a server denial each
 * becomes a DrmLicensingException marked as a session-open failure, with the original exception as
 * its cause.
 */
package com.amazon.avod.media.drm;

import android.media.DeniedByServerException;
import android.media.MediaDrm;

import com.amazon.avod.media.framework.error.DrmLicensingException;
import com.amazon.avod.media.framework.error.LicenseError;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nonnull;

/**
 * Provisions a device whose Widevine DRM client is not provisioned yet: the client's provision
 * request is posted to the provisioning server the client names, and the answer handed back.
 */
final class WidevineFieldProvisioner {
    /**
     * Private constructor, because the class is used only through its static methods.
     */
    private WidevineFieldProvisioner() {
    }

    static void handleNotProvisionedException(@Nonnull final MediaDrm mediaDrm) throws DrmLicensingException {
        Preconditions.checkNotNull(mediaDrm, "mediaDrm");
        final MediaDrm.ProvisionRequest request = mediaDrm.getProvisionRequest();
        // The request data is turned into text as UTF-8 and carried in the URL's query string, not
        // in the POST body.
        final String url = request.getDefaultUrl() + "&signedRequest="
                + new String(request.getData(), StandardCharsets.UTF_8);
        DLog.logf("Provisioning the Widevine DRM client");
        try {
            mediaDrm.provideProvisionResponse(post(url));
        } catch (final IOException | DeniedByServerException e) {
            throw new DrmLicensingException(LicenseError.OPEN_SESSION_FAILURE, "Widevine provisioning failed", e);
        }
    }

    @Nonnull
    private static byte[] post(@Nonnull final String url) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            // The output stream is opened and flushed with nothing written, so the POST body is
            // empty.
            try (OutputStream out = connection.getOutputStream()) {
                out.flush();
            }
            // Only 200 counts as success. Any other status throws, and the status is read again
            // for the message.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Provisioning server answered " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                return ByteStreams.toByteArray(in);
            }
        } finally {
            // Runs on success and on failure alike, releasing the connection.
            connection.disconnect();
        }
    }
}
