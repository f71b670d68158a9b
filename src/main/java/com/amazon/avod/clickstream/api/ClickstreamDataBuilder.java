/*
 * Collects clickstream values through chained setters and writes them into one JSON body only when
 * build is called. The order in build decides which source wins on a shared key: start time, then
 * the ref data's analytics, its A9 container and its JSON values, then the explicitly set values,
 * then the joined additionalData and the Weblabs array. The final ref marker, page action and
 * additionalData go to ClickstreamDataUtils.warnLength with their limits. The session id travels
 * beside the body rather than inside it.
 */
package com.amazon.avod.clickstream.api;

import com.amazon.avod.clickstream.ClickstreamConstants.AdditionalRequestDataParams;
import com.amazon.avod.clickstream.ClickstreamConstants.LengthLimits;
import com.amazon.avod.clickstream.ClickstreamConstants.SingleApiCallParams;
import com.amazon.avod.clickstream.DeviceOrientation;
import com.amazon.avod.clickstream.HitType;
import com.amazon.avod.clickstream.PageAction;
import com.amazon.avod.clickstream.RefData;
import com.amazon.avod.clickstream.page.PageInfo;
import com.amazon.avod.clickstream.util.ClickstreamDataUtils;
import com.amazon.avod.experiments.Experiment;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a {@link ClickstreamData}: the single-call parameters of
 * {@link SingleApiCallParams} as one JSON body.
 */
public class ClickstreamDataBuilder {
    /**
     * Keeps insertion order; a second set of the same key replaces the first, and a null value
     * removes it (see put).
     */
    private final Map<String, String> mValues = Maps.newLinkedHashMap();
    /**
     * Pieces such as "key:value" and the orientation entry, joined with the separator at build
     * time in the order they were added.
     */
    private final List<String> mAdditionalData = Lists.newArrayList();
    private final List<Experiment> mExperiments = Lists.newArrayList();
    /**
     * Read only in build, so whatever the ref data holds at that moment is what is written.
     */
    private RefData mRefData;
    private String mSessionId;

    @Nonnull
    public static ClickstreamDataBuilder newBuilder() {
        return new ClickstreamDataBuilder();
    }

    private ClickstreamDataBuilder() { }

    /**
     * Adds "key:value" to the additionalData string.
     */
    @Nonnull
    public ClickstreamDataBuilder withAdditionalData(@Nonnull final String key, @Nonnull final String value) {
        mAdditionalData.add(key + ":" + value);
        return this;
    }

    /**
     * Sets pageType, subPageType, pageTypeIdSource and pageTypeId from the page info.
     */
    @Nonnull
    public ClickstreamDataBuilder withPageInfo(@Nullable final PageInfo pageInfo) {
        // Page info keys overwrite any same keys already set; null leaves the values unchanged.
        if (pageInfo != null) {
            mValues.putAll(pageInfo.getReportableData());
        }
        return this;
    }

    @Nonnull
    public ClickstreamDataBuilder withRefMarker(@Nullable final String refMarker) {
        return put(SingleApiCallParams.REF_MARKER, refMarker);
    }

    /**
     * Sets the ref marker and the other analytics of the ref data, its A9 search fields and its
     * JSON values.
     */
    @Nonnull
    public ClickstreamDataBuilder withRefData(@Nullable final RefData refData) {
        // Replaces any earlier ref data; null drops it, so build writes no ref data fields.
        mRefData = refData;
        return this;
    }

    @Nonnull
    public ClickstreamDataBuilder withHitType(@Nullable final HitType hitType) {
        // A null hit type removes a previously set hit type instead of storing a null value.
        return put(SingleApiCallParams.HIT_TYPE, hitType == null ? null : hitType.getReportableString());
    }

    @Nonnull
    public ClickstreamDataBuilder withPageAction(@Nullable final PageAction pageAction) {
        return put(SingleApiCallParams.PAGE_ACTION, pageAction == null ? null : pageAction.getReportableString());
    }

    @Nonnull
    public ClickstreamDataBuilder withDeviceOrientation(@Nullable final DeviceOrientation orientation) {
        if (orientation != null) {
            // Each call appends another entry, so calling twice reports the orientation twice.
            mAdditionalData.add(AdditionalRequestDataParams.DEVICE_ORIENTATION_PREFIX + orientation.getReportableString());
        }
        return this;
    }

    @Nonnull
    public ClickstreamDataBuilder withSessionId(@Nullable final String sessionId) {
        mSessionId = sessionId;
        return this;
    }

    @Nonnull
    public ClickstreamDataBuilder withOrderId(@Nullable final String orderId) {
        return put(SingleApiCallParams.ORDER_ID, orderId);
    }

    /**
     * Adds the experiment's name and treatment to the Weblabs list.
     */
    @Nonnull
    public ClickstreamDataBuilder withExperiment(@Nullable final Experiment experiment) {
        if (experiment != null) {
            // Duplicates are kept; each experiment added becomes one entry in the Weblabs array.
            mExperiments.add(experiment);
        }
        return this;
    }

    @Nonnull
    public ClickstreamData build() {
        final JSONObject body = new JSONObject();
        try {
            // The start time is taken at build time, so two builds of the same builder get
            // different start times.
            body.put(SingleApiCallParams.START_TIME, System.currentTimeMillis());
            if (mRefData != null) {
                // Ref data is written before mValues, so an explicitly set value wins: ref
                // analytics holding a ref marker "a" plus withRefMarker("b") gives "b" in the
                // body.
                for (final Map.Entry<String, String> entry : mRefData.getAnalytics().entrySet()) {
                    body.put(entry.getKey(), entry.getValue());
                }
                // The container is added only when A9 fields exist; their map becomes a nested
                // JSON object.
                if (mRefData.getA9Analytics() != null) {
                    body.put(SingleApiCallParams.A9_CONTAINER,
                            new JSONObject(mRefData.getA9Analytics().getFields()));
                }
                // These values come after the analytics and the A9 container, so a key present in
                // both replaces the earlier value.
                final JSONObject jsonValues = mRefData.getJsonValues();
                final Iterator<String> keys = jsonValues.keys();
                while (keys.hasNext()) {
                    final String key = keys.next();
                    body.put(key, jsonValues.get(key));
                }
            }
            for (final Map.Entry<String, String> entry : mValues.entrySet()) {
                body.put(entry.getKey(), entry.getValue());
            }
            if (!mAdditionalData.isEmpty()) {
                // For example entries "a:1" and "b:2" become one string, "a:1" then "b:2" joined
                // by the separator.
                final String additionalData = Joiner.on(AdditionalRequestDataParams.SEPARATOR).join(mAdditionalData);
                ClickstreamDataUtils.warnLength(additionalData, "additionalData", LengthLimits.ADDITIONAL_REQUEST_DATA);
                body.put(SingleApiCallParams.ADDITIONAL_REQUEST_DATA, additionalData);
            }
            if (!mExperiments.isEmpty()) {
                final JSONArray weblabs = new JSONArray();
                for (final Experiment experiment : mExperiments) {
                    // Each experiment becomes an object holding its name and treatment, in the
                    // order the experiments were added.
                    weblabs.put(new JSONObject()
                            .put(SingleApiCallParams.WEBLAB_NAME, experiment.getName())
                            .put(SingleApiCallParams.WEBLAB_TREATMENT, experiment.getTreatment()));
                }
                body.put(SingleApiCallParams.WEBLABS_CONTAINER, weblabs);
            }
        } catch (final JSONException e) {
            // Keys are constants and values are strings, numbers or JSON objects.
            throw new IllegalStateException(e);
        }
        // These checks read the body after every override, so they see the final value from
        // whichever source set it; a missing key gives null.
        ClickstreamDataUtils.warnLength(body.optString(SingleApiCallParams.REF_MARKER, null), "refMarker", LengthLimits.REF_MARKER);
        ClickstreamDataUtils.warnLength(body.optString(SingleApiCallParams.PAGE_ACTION, null), "pageAction", LengthLimits.PAGE_ACTION);
        // Nothing is cleared, so the builder can build again with the same values.
        return new ClickstreamData(body, mSessionId);
    }

    @Nonnull
    private ClickstreamDataBuilder put(@Nonnull final String key, @Nullable final String value) {
        // Removing on null lets a nullable setter clear an earlier value; it does not remove a key
        // that ref data writes in build.
        if (value == null) {
            mValues.remove(key);
        } else {
            mValues.put(key, value);
        }
        return this;
    }
}
