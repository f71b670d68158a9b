package com.amazon.avod.clickstream.api;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One clickstream entry as built by {@link ClickstreamDataBuilder}: its JSON body and the session it
 * belongs to.
 */
public final class ClickstreamData {
    private final String mBody;
    private final String mSessionId;

    ClickstreamData(@Nonnull final JSONObject body, @Nullable final String sessionId) {
        mBody = Preconditions.checkNotNull(body, "body").toString();
        mSessionId = sessionId;
    }

    /**
     * @return a new copy of the JSON body; changing it does not change this entry.
     */
    @Nonnull
    public JSONObject getData() {
        try {
            return new JSONObject(mBody);
        } catch (final JSONException e) {
            // The text was written from a JSONObject in the constructor.
            throw new IllegalStateException(e);
        }
    }

    @Nullable
    public String getSessionId() {
        return mSessionId;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("sessionId", mSessionId).add("data", mBody).toString();
    }
}
