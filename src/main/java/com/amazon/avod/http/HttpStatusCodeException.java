/*
 * Records a failed request's status code, its optional error-type header value and its body, and
 * recognises two known failure kinds from them. The body is parsed into JSON lazily and at most
 * once, so building the exception costs nothing unless isWrongRegion is called. toReportableString
 * joins the code with a suffix chosen by those checks, for metric reporting.
 */
package com.amazon.avod.http;

import com.amazon.avod.metrics.pmet.MetricParameterException;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.net.HttpURLConnection;
import java.nio.charset.Charset;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A specialization of exception indicating a request failed with a bad HTTP status code.
 */
public class HttpStatusCodeException extends Exception implements MetricParameterException {

    /**
     * For serialization.
     */
    private static final long serialVersionUID = -5369430141998361185L;

    private final int mStatusCode;

    /**
     * A null, empty or malformed body yields an empty JSONObject rather than an exception, so
     * callers can call opt methods on the result without checks.
     */
    private final Supplier<JSONObject> mResponseBodyJson;
    
    @Nullable
    private final String mErrorType;

    public HttpStatusCodeException(@Nullable final String message, final int code,
                                   @Nullable final byte[] body, @Nonnull final String encoding, @Nullable final String errorType) {
        super(message);
        mStatusCode = code;
        // The encoding null check and Charset.forName run only on the first get(), so a null or
        // unknown encoding throws from isWrongRegion, not from this constructor.
        mResponseBodyJson = Suppliers.memoize(() -> toJson(body, Preconditions.checkNotNull(encoding, "charset")));
        mErrorType = errorType;
    }

    public HttpStatusCodeException(@Nullable final String message, final int code,
                                   @Nullable final String bodyString, @Nullable final String errorType) {
        super(message);
        mStatusCode = code;
        mResponseBodyJson = Suppliers.memoize(() -> toJson(bodyString));
        mErrorType = errorType;
    }
    
    public int getStatusCode() {
        return mStatusCode;
    }
    
    @Nullable
    public String getErrorType() {
    	return mErrorType;
    }
    
    public boolean isWrongRegion() {
        if (getStatusCode() != HttpURLConnection.HTTP_BAD_REQUEST) {
            return false;
        }

        // The body is parsed only for a 400. For example, a body of {"error":"wrong_region"}
        // returns true, while a missing key gives "" from optString and returns false.
        final JSONObject bodyJson = mResponseBodyJson.get();
        if (Objects.equal("wrong_region", bodyJson.optString("error"))) {
            return true;
        }

        return false;
    }
    
    public boolean isProfileRemovedFromPrimeVideo() {
    	// Returns true only for a 401 whose error type contains ProfileNotVideoEnabled as a
    	// substring; a null error type returns false.
    	if ((getStatusCode() != HttpURLConnection.HTTP_UNAUTHORIZED) ||
    			(mErrorType == null) ||
    			(!mErrorType.contains("ProfileNotVideoEnabled"))) {
    		return false;
    	}
    	
    	return true;
    }

    @Override
    @Nonnull
    public String toReportableString() {
        // skipNulls drops a null suffix, so a wrong-region 400 gives
        // "HttpStatusCode-400-WrongRegion" and a plain 500 gives "HttpStatusCode-500".
        return Joiner.on("-").skipNulls().join("HttpStatusCode", Integer.toString(getStatusCode()),
                                               getReportableStringSuffix());
    }

    @Nullable
    private String getReportableStringSuffix() {
        // The two checks need different status codes (400 and 401), so at most one can match and
        // their order never changes the result.
        if (isWrongRegion()) {
            return "WrongRegion";
        } else if (isProfileRemovedFromPrimeVideo()) {
            return "RemovedProfile";
        }

        return null;
    }

    @Nonnull
    private static JSONObject toJson(@Nullable final byte[] bodyBytes, @Nonnull final String encoding) {
        final String bodyString = bodyBytes == null ? null : new String(bodyBytes, Charset.forName(encoding));
        return toJson(bodyString);
    }

    @Nonnull
    private static JSONObject toJson(@Nullable final String bodyString) {
        if (bodyString == null) {
            return new JSONObject();
        } else {
            try {
                return new JSONObject(bodyString);
            } catch (final JSONException e) {
                // Malformed JSON is swallowed and treated the same as an absent body.
                return new JSONObject();
            }
        }
    }
}
