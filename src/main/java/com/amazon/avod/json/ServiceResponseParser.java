package com.amazon.avod.json;

import com.amazon.avod.config.ServiceDebugConfig;
import com.amazon.avod.http.Parser;
import com.amazon.avod.util.json.JacksonJsonStreamParser;
import com.amazon.bolthttp.Request;
import com.google.common.base.Charsets;

import javax.annotation.Nonnull;

import okhttp3.Headers;

import org.json.JSONObject;

/**
 * Parses out server responses from service calls, persisting the raw response to disk when the
 * {@link ServiceDebugConfig} asks for it.
 *
 * @param <T> The type of the object represented by a service response.
 */
public abstract class ServiceResponseParser<T> extends StreamableJsonParser<T> implements Parser<T> {
    /**
     * This holds the singleton reference. The debug flag is queried again on every parse, not
     * fixed at construction.
     */
    private final ServiceDebugConfig mDebugConfig = ServiceDebugConfig.getInstance();

    /**
     * Initializes the parser.
     *
     * @param parser Underlying parser.
     */
    public ServiceResponseParser(@Nonnull final JacksonJsonStreamParser<T> parser) {
        super(parser);
    }

    /**
     * Pulls the encoded response from the service, persists it to disk if debugging is enabled and then
     * decodes it into its variant in Java.
     * <p>
     * The filename on disk is derived from the {@link Request} that kicked off the execution.
     *
     * @param request Request that initiated the service call.
     * @param headers The {@link okhttp3.Headers} returned by the server.
     * @param body The bytes returned by the server that are to be parsed. This array should not be cached
     *             beyond this {@link #parse(Request, Headers, byte[])} invocation.
     */
    @Override
    public final T parse(@Nonnull final Request<T> request, @Nonnull final Headers headers,
                         @Nonnull final byte[] body) throws Exception {
        // getSaveFilename is only called when writing is enabled, so subclasses pay for deriving
        // the name only in debug mode.
        if (mDebugConfig.shouldWriteServerResponseToDisk()) {
            final String saveFilename = getSaveFilename(request);
            // Persisting happens before parsing, so the raw bytes are saved even when parsing then
            // throws.
            ServiceResponsePersistence.persistToDisk(body, saveFilename);
        }

        // This delegates to the byte array parse in StreamableJsonParser. The body is not kept
        // after this call returns.
        return parse(body);
    }

    /**
     * Helper method to allow clients to persist a response from the service.
     * <p>
     * This method persists the JSON response to disk if debugging is enabled, using the specified template.
     *
     * @param response Service response to be persisted.
     * @param template Format used to generate the output filename.
     * @param arguments Variable arguments to be substituted into the template.
     * @deprecated Service requests should use the {@link #parse(Request, Headers, byte[])} method, which
     * persists the response to disk when debugging is enabled.
     */
    @Deprecated
    public static void persistToDiskIfDebuggingEnabled(@Nonnull final JSONObject response,
                                                       @Nonnull final String template,
                                                       @Nonnull final Object... arguments) {
        ServiceDebugConfig debugConfig = ServiceDebugConfig.getInstance();
        if (!debugConfig.shouldWriteServerResponseToDisk()) {
            return;
        }
        // The template and arguments follow String.format rules; for example "home_%s.json" with
        // "en" gives "home_en.json". Mismatched specifiers throw instead of persisting.
        final String saveFilename = String.format(template, arguments);
        // These bytes are a re-serialization of the JSONObject, encoded as UTF-8. Key order and
        // spacing may differ from what the server sent.
        ServiceResponsePersistence.persistToDisk(response.toString().getBytes(Charsets.UTF_8), saveFilename);
    }

    /**
     * Helper method to allow clients to persist a response from the service.
     * <p>
     * This method persists any raw bytes to disk if debugging is enabled, using the specified template.
     *
     * @param response Service response to be persisted.
     * @param template Format used to generate the output filename.
     * @param arguments Variable arguments to be substituted into the template.
     * @deprecated Service requests should use the {@link #parse(Request, Headers, byte[])} method, which
     * persists the response to disk when debugging is enabled.
     */
    @Deprecated
    public static void persistToDiskIfDebuggingEnabled(@Nonnull final byte[] response,
                                                       @Nonnull final String template,
                                                       @Nonnull final Object... arguments) {
        ServiceDebugConfig debugConfig = ServiceDebugConfig.getInstance();
        if (!debugConfig.shouldWriteServerResponseToDisk()) {
            return;
        }

        // Formatting happens only after the flag check, so nothing is formatted when writing is
        // disabled.
        final String saveFilename = String.format(template, arguments);
        ServiceResponsePersistence.persistToDisk(response, saveFilename);
    }

    /**
     * Fetches the filename on disk from the {@link Request} that initiated the service call.
     *
     * @param request Request instance from which to derive a filename.
     * @return Non-null filename under which to store the response.
     */
    @Nonnull
    protected abstract String getSaveFilename(@Nonnull final Request<T> request);
}
