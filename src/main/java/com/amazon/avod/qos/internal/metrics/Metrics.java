/*
 * Copies the attributes and tags into immutable maps once, so later changes to the caller's maps
 * do not show. The JSON text is rebuilt on every getJsonString call and also serves as toString.
 */
package com.amazon.avod.qos.internal.metrics;

import com.amazon.avod.qos.QosReportingTag;
import com.google.common.collect.ImmutableMap;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The attributes of one QoS event, as built by MetricsBuilder; the payload is their JSON object,
 * custom tags under "customTags" (name to value, and name + "Url" to the URL where there is one).
 */
public class Metrics {
    private final String mEventType;
    private final String mTitleId;
    private final ImmutableMap<String, Object> mAttributes;
    private final ImmutableMap<String, QosReportingTag<?>> mCustomTags;

    public Metrics(@Nullable final String eventType, @Nullable final String titleId,
            @Nonnull final Map<String, Object> attributes, @Nullable final Map<String, QosReportingTag<?>> customTags) {
        mEventType = eventType;
        mTitleId = titleId;
        // ImmutableMap.copyOf rejects null keys and values. MetricsBuilder removes a key rather
        // than storing null.
        mAttributes = ImmutableMap.copyOf(attributes);
        // A null tag map becomes empty, so getJsonString needs no null check.
        mCustomTags = customTags == null ? ImmutableMap.<String, QosReportingTag<?>>of() : ImmutableMap.copyOf(customTags);
    }

    @Nullable
    public String getEventType() {
        return mEventType;
    }

    @Nullable
    public String getTitleId() {
        return mTitleId;
    }

    @Nonnull
    public String getJsonString() {
        try {
            final JSONObject json = new JSONObject();
            for (final Map.Entry<String, Object> attribute : mAttributes.entrySet()) {
                json.put(attribute.getKey(), attribute.getValue());
            }
            if (!mCustomTags.isEmpty()) {
                final JSONObject tags = new JSONObject();
                for (final QosReportingTag<?> tag : mCustomTags.values()) {
                    // Keyed by the tag's own name, not its map key. When two tags share a name,
                    // the later one's value wins.
                    tags.put(tag.getName(), tag.getValue());
                    if (tag.getUrl() != null) {
                        tags.put(tag.getName() + "Url", tag.getUrl());
                    }
                }
                // Written after the attributes, so it replaces any attribute also named
                // customTags. With no tags, the key is absent.
                json.put("customTags", tags);
            }
            return json.toString();
        } catch (final JSONException e) {
            // org.json throws JSONException for values such as a non-finite double. It is rethrown
            // here as an unchecked exception.
            throw new IllegalStateException("QoS attributes cannot be written as JSON", e);
        }
    }

    @Override
    public String toString() {
        return getJsonString();
    }
}
