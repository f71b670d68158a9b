/*
 * Builds one JSON record for a captured manifest. generate gzips the manifest text as UTF-8 and
 * Base64-encodes the bytes, then wraps the result with the caller's timestamp, consumption id,
 * device id and URL. setException can later attach the message of the exception that caused the
 * upload. toJSON serializes the object with Jackson through the @JsonProperty getters, so getter
 * output, not raw field values, ends up in the JSON.
 */
package com.amazon.avod.content.smoothstream.manifest.acquisition;

import com.amazon.avod.util.DLog;
import com.amazon.avod.util.SerializationUtils;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.io.BaseEncoding;

import java.io.IOException;
import java.nio.charset.Charset;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

class PostManifestPayload {
    /**
     * Stored exactly as the caller passed it to generate. No clock is read here.
     */
    private final long mMsSinceEpoch;

    @Nonnull
    private final String mGZippedBase64MPD;

    @Nullable
    private final String mConsumptionId;

    @Nonnull
    private final String mDeviceId;

    @Nonnull
    private final String mURL;

    /**
     * The only mutable field. It stays null unless setException is called.
     */
    @Nullable
    private String mException;

    private PostManifestPayload(long msSinceEpoch, @Nonnull final String gzippedBase64MPD,
            @Nullable final String consumptionID,
            @Nonnull final String deviceID,
            @Nonnull final String URL) {
        mMsSinceEpoch = msSinceEpoch;
        mGZippedBase64MPD = Preconditions.checkNotNull(gzippedBase64MPD, "gzippedBase64MPD");
        mConsumptionId = consumptionID;
        mDeviceId = Preconditions.checkNotNull(deviceID, "deviceId");
        mURL = Preconditions.checkNotNull(URL, "url");

        mException = null;
    }

    @JsonProperty
    public long getMsSinceEpoch() { return mMsSinceEpoch; }

    @JsonProperty
    @Nonnull
    public String getGZippedBase64MPD() { return mGZippedBase64MPD; }

    @JsonProperty
    @Nonnull
    public String getConsumptionId() {
        // A missing consumptionID is reported as the string "null"
        return mConsumptionId == null ? "null" : mConsumptionId;
    }

    @JsonProperty
    @Nonnull
    public String getDeviceId() { return mDeviceId; }

    @JsonProperty
    @Nonnull
    public String getURL() { return mURL; }

    @JsonProperty
    @Nullable
    public String getException() { return mException; }

    /**
     * A new ObjectMapper is made on each call. On a serialization failure the error is logged and
     * an empty string is returned instead of throwing, so callers must accept "" as a possible
     * result.
     */
    public @Nonnull String toJSON() {
        ObjectMapper mapper = new ObjectMapper();

        String json;
        try {
            json = mapper.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            DLog.errorf("Failed to JSON serialize manifest: " + e.getMessage());
            json = "";
        }
        return json;
    }

    public static @Nonnull PostManifestPayload generate(final long msSinceEpoch,
            @Nonnull String manifest,
            @Nullable final String consumptionID,
            @Nonnull final String deviceID,
            @Nonnull final String URL) {
        String encodedData;

        byte[] compressedData;
        try {
            // Gzip output is binary, so it is Base64-encoded to fit inside a JSON string field.
            compressedData = SerializationUtils.gzipStringToBytes(Charset.forName("UTF-8"), manifest);
            encodedData = BaseEncoding.base64().encode(compressedData);
        }
        catch (IOException e) {
            // The payload is still built, with an empty MPD string, so the metadata is sent even
            // when compression fails.
            DLog.errorf("Failed to compress manifest, sending empty string instead");
            encodedData = "";
        }

        return new PostManifestPayload(msSinceEpoch, encodedData, consumptionID, deviceID, URL);
    }

    public void setException(@Nonnull Exception exceptionTriggeringUpload) {
        Preconditions.checkNotNull(exceptionTriggeringUpload, "exceptionTriggeringUpload");
        // Only the message is kept, not the stack trace. getMessage may return null, so the
        // exception field can still be null after this call.
        mException = exceptionTriggeringUpload.getMessage();
    }
}
