package com.amazon.avod.net;

import com.amazon.avod.http.Parser;
import com.amazon.bolthttp.Request;

import java.nio.charset.StandardCharsets;

import javax.annotation.Nonnull;

import okhttp3.Headers;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * For calls whose answer is not used: the body is not parsed into anything and null is returned,
 * but a JSON error envelope (see {@link ATVJsonServiceResponseParser}) is still thrown as an
 * {@link com.amazon.avod.core.AVODRemoteException}.
 */
public class IgnoreResponseParser implements Parser<Void> {
    @Override
    public Void parse(@Nonnull final Request<Void> request, @Nonnull final Headers headers,
                      @Nonnull final byte[] body) throws Exception {
        final String text = new String(body, StandardCharsets.UTF_8).trim();
        if (text.startsWith("{")) {
            final JSONObject root;
            try {
                root = new JSONObject(text);
            } catch (final JSONException e) {
                // Not JSON after all; the body is ignored.
                return null;
            }
            ATVJsonServiceResponseParser.checkForError(root);
        }
        return null;
    }
}
