/*
 * Converts the ReturnedTitleRendition JSON object of a PRS response into a ReturnedTitleRendition
 * value. String fields are read leniently, and audit pings come from an optional array. The nested
 * time shift object is handed to a TimeShiftPolicyParser, which resets to its configured defaults
 * on each parse and then applies the response's pause, forward and backward settings. A missing
 * object yields a rendition whose seven fields are all null.
 */
package com.amazon.avod.media.service;

import com.amazon.avod.content.urlvending.AuditPing;
import com.amazon.avod.content.urlvending.ReturnedTitleRendition;
import com.amazon.avod.content.urlvending.TimeShiftPolicy;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Extracts data from the ReturnedTitleRendition portion of a PRS response and populates the fields
 * of the {@link ReturnedTitleRendition} object.
 */
@Deprecated
public class ReturnedTitleRenditionParser {
    private static final String AUDIO_QUALITY_KEY = "audioQuality";
    static final String CONTENT_ID_KEY = "contentId";
    private static final String VIDEO_QUALITY_KEY = "videoQuality";
    private static final String VIDEO_MATERIAL_TYPE_KEY = "videoMaterialType";
    static final String TITLE_ID_KEY = "titleId";
    private static final String AUDIT_PINGS = "auditPings";
    private static final String AD_REPORTING_AGENCY = "adReportingAgency";
    private static final String URL = "url";
    private static final String TIME_SHIFT_POLICY_KEY = "timeShift";

    /**
     * Held for the parser's lifetime; the default constructor creates one that reads
     * TimeShiftPolicyConfig.getInstance().
     */
    private final TimeShiftPolicyParser mTimeShiftPolicyParser;

    ReturnedTitleRenditionParser() {
        this(new TimeShiftPolicyParser());
    }

    @VisibleForTesting
    ReturnedTitleRenditionParser(final @Nonnull TimeShiftPolicyParser timeShiftPolicyParser) {
        mTimeShiftPolicyParser = checkNotNull(timeShiftPolicyParser, "timeShiftPolicyParser");
    }

    /**
     * @param jsonObject containing json data. Extracts ReturnedTitleRendition data.
     */
    public @Nonnull ReturnedTitleRendition parse(final @Nullable JSONObject jsonObject) {

        if (jsonObject == null) {
            DLog.warnf("ReturnedTitleRendition is absent in PRS response");
            // A present object with missing keys gives empty strings, but this path gives nulls
            // and skips the time shift parser entirely.
            return new ReturnedTitleRendition(null, null, null, null, null, null, null);
        }

        // optString returns an empty string for a missing key, so these five values are never
        // null.
        final String audioQuality = jsonObject.optString(AUDIO_QUALITY_KEY);
        final String contentId = jsonObject.optString(CONTENT_ID_KEY);
        final String videoQuality = jsonObject.optString(VIDEO_QUALITY_KEY);
        final String videoMaterialType = jsonObject.optString(VIDEO_MATERIAL_TYPE_KEY);
        final String titleId = jsonObject.optString(TITLE_ID_KEY);
        // Null here means the audit ping array was malformed; an absent key gives an empty list
        // instead.
        final ImmutableList<AuditPing> auditPings = parseAuditPings(jsonObject);
        final JSONObject timeShiftPolicyObject = jsonObject.optJSONObject(TIME_SHIFT_POLICY_KEY);
        // A missing or non-object timeShift value gives null, and for null the time shift parser
        // keeps its configured defaults.
        final TimeShiftPolicy timeShiftPolicy = mTimeShiftPolicyParser.parse(timeShiftPolicyObject);

        return new ReturnedTitleRendition(audioQuality, contentId,
                videoQuality, videoMaterialType, titleId, auditPings, timeShiftPolicy);
    }

    /**
     * Extracts array of auditPing.
     * @param jsonObject that contains auditPing objects to be extracted.
     * @return a list of parsed auditPing objects if parsing was successful or null otherwise.
     */
    private static @Nullable ImmutableList<AuditPing> parseAuditPings(final @Nullable JSONObject jsonObject) {

        if (jsonObject == null) {
            return null;
        }
        final ImmutableList.Builder<AuditPing> auditPings = ImmutableList.builder();

        try {
            // Without the key the builder stays empty and an empty list is returned.
            if (jsonObject.has(AUDIT_PINGS)) {
                final JSONArray auditPingsArray = jsonObject.getJSONArray(AUDIT_PINGS);
                final int auditPingsCount = auditPingsArray.length();

                for (int i = 0; i < auditPingsCount; i++) {
                    // getJSONArray and getJSONObject throw JSONException on a wrong type, and one
                    // bad element discards every ping already collected. For example, an array of
                    // one ping object followed by the number 5 returns null, not a one-item list.
                    // Missing agency or url fields become empty strings.
                    final JSONObject ping = auditPingsArray.getJSONObject(i);
                    final String adReportingAgency = ping.optString(AD_REPORTING_AGENCY);
                    final String url = ping.optString(URL);
                    final AuditPing auditPing = new AuditPing(adReportingAgency, url);
                    auditPings.add(auditPing);
                }
            }
            return auditPings.build();
        } catch (final JSONException exception) {
            DLog.warnf("Error Parsing Audit Ping response, exception: %s", exception.getMessage());
            return null;
        }
    }
}
