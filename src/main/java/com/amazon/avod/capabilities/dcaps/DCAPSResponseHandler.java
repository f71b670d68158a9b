package com.amazon.avod.capabilities.dcaps;

import com.amazon.avod.core.MissingResponseBodyException;
import com.amazon.avod.http.HttpStatusCodeException;
import com.amazon.avod.json.ServiceResponseParser;
import com.amazon.avod.util.CharsetUtils;
import com.amazon.avod.util.DLog;
import com.amazon.bolthttp.HttpResponse;
import com.amazon.bolthttp.Request;

import java.net.HttpURLConnection;

import javax.annotation.Nonnull;

import okhttp3.Headers;

/**
 * Http response handler to be used to parse the DCAPS response data.
 */
public class DCAPSResponseHandler implements HttpResponse.Handler<DCAPSResponse> {
    private final DCAPSServiceResponseParser mParser = new DCAPSServiceResponseParser();

    @Override
    public DCAPSResponse process(final HttpResponse<DCAPSResponse> response) throws Exception {
        final int responseCode = response.getResponseCode();
        final byte[] responseBody = response.getBody();

        // There are three possible cases for responses to a DCAPS service call:
        if (responseCode != HttpURLConnection.HTTP_OK) {
            try {
                // 1) If the response code does not indicate success, then try to parse it. If the DCAPS service has a
                //    valid error response, then throw it as a DCAPSException.
                final DCAPSResponse failResponse = mParser.parse(response.getRequest(), response.getHeaders(), responseBody);
                if (failResponse.getErrorData().isPresent()) {
                    // There is a valid DCAPS Failure response returned.
                    throw new DCAPSException(String.format("Failed response: %s (%s: %s)", failResponse.getErrorData().get().getCode(), failResponse.getErrorData().get().getMessage(),
                            failResponse.getErrorData().get().getDetails()), failResponse, responseCode);
                }
                // The body parsed but carried a success instead of an error, so it is treated like
                // an unparseable body.
                DLog.devf("DCAPS error response did not match expected format, falling back to generic HttpStatusCodeException");
            } catch (final Exception e) {
                // 2) If we can't parse it, then fall back on the default HttpStatusCodeException.
                if (e instanceof DCAPSException) {
                    // The DCAPSException thrown above lands in this same catch. Rethrowing keeps
                    // it from being replaced by HttpStatusCodeException.
                    throw e;
                }

                DLog.devf("There was an issue parsing the error response for DCAPS, falling back to generic HttpStatusCodeException");
            }

            final Headers headers = response.getHeaders();
            // The literal "null" stands in for a missing body. Otherwise the bytes are decoded
            // with the charset taken from the headers.
            final String responseBodyString = (response.getBody() == null) ? "null" : new String(response.getBody(), CharsetUtils.getCharset(headers));
            throw new HttpStatusCodeException(String.format("Invalid response: %s %s %s", responseCode, response.getResponseMessage(), responseBodyString),
                    responseCode, responseBodyString, headers.get("x-amzn-ErrorType"));
        }

        // 3) If the response code indicated success, the body must be present and is parsed.
        if (responseBody == null) {
            throw new MissingResponseBodyException("No response body");
        }

        // A 200 whose body holds an error is returned as an unsuccessful DCAPSResponse and is not
        // thrown.
        return mParser.parse(response.getRequest(), response.getHeaders(), responseBody);
    }

    /**
     * The parser for the DCAPS response, which understands the possible error (i.e., DCAPS service failure)
     * or success response bodies.
     */
    private static class DCAPSServiceResponseParser extends ServiceResponseParser<DCAPSResponse> {

        public DCAPSServiceResponseParser() {
            super(new DCAPSResponse.Parser());
        }

        @Nonnull
        @Override
        public String getSaveFilename(final Request<DCAPSResponse> request) {
            return "dcaps_debug.json";
        }
    }
}
