/*
 * Holds one failover rule and tests failures against it: the nested Parser builds a rule from a
 * JSON object, matches checks one failure's source, code and download type, and compareTo orders
 * rules by id alone. The retry count and failover type are only carried, for whatever acts on a
 * match.
 */
package com.amazon.avod.content.urlvending;

import com.amazon.avod.util.json.JacksonJsonParser;
import com.amazon.avod.util.json.JsonContractException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * One rule of the failover map: failures from a source (any case; or from {@link FailoverMap#ANYWHERE}) with
 * an error code in [minErrorCode, maxErrorCode] for a download type (or {@link DownloadType#ANY})
 * lead to the failover type once they have happened retryCount times. Rules are ordered by id,
 * the lowest id first.
 */
public class FailoverRule implements Comparable<FailoverRule> {
    private final int mRuleId;
    private final String mSource;
    private final int mMinErrorCode;
    private final int mMaxErrorCode;
    private final int mRetryCount;
    private final FailoverType mFailoverType;
    private final DownloadType mDownloadType;

    /**
     * The constructor does not check that minErrorCode is at most maxErrorCode; when it is larger,
     * the range test in matches fails for every code.
     */
    public FailoverRule(final int ruleId, @Nonnull final String source, final int minErrorCode, final int maxErrorCode,
            final int retryCount, @Nonnull final FailoverType failoverType, @Nonnull final DownloadType downloadType) {
        mRuleId = ruleId;
        mSource = Preconditions.checkNotNull(source, "source");
        mMinErrorCode = minErrorCode;
        mMaxErrorCode = maxErrorCode;
        mRetryCount = retryCount;
        mFailoverType = Preconditions.checkNotNull(failoverType, "failoverType");
        mDownloadType = Preconditions.checkNotNull(downloadType, "downloadType");
    }

    public int getRuleId() {
        return mRuleId;
    }

    public int getRetryCount() {
        return mRetryCount;
    }

    @Nonnull
    public FailoverType getFailoverType() {
        return mFailoverType;
    }

    public boolean matches(@Nonnull final String errorSource, final int errorCode, @Nonnull final DownloadType downloadType) {
        // Both comparisons ignore case: a rule whose source equals ANYWHERE in any case matches
        // every error source, and otherwise a rule source "cdn" matches an error source "CDN".
        final boolean sourceMatches = FailoverMap.ANYWHERE.equalsIgnoreCase(mSource) || mSource.equalsIgnoreCase(errorSource);
        // Both bounds are inclusive: a rule for 500 to 599 matches 500 and 599 but not 600.
        final boolean codeMatches = errorCode >= mMinErrorCode && errorCode <= mMaxErrorCode;
        // A rule of type ANY matches every download type; any other rule needs the same enum
        // constant.
        final boolean typeMatches = mDownloadType == DownloadType.ANY || mDownloadType == downloadType;
        return sourceMatches && codeMatches && typeMatches;
    }

    @Override
    public int compareTo(@Nonnull final FailoverRule other) {
        // Only the id takes part, so two rules with equal ids compare as equal even when every
        // other field differs.
        return Integer.compare(mRuleId, other.mRuleId);
    }

    /**
     * Reads a rule from an object with ruleId, source, minErrorCode, maxErrorCode, retryCount,
     * failoverType and downloadType.
     */
    public static class Parser implements JacksonJsonParser<FailoverRule> {
        @Override
        @Nonnull
        public FailoverRule parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // downloadType is the one optional field: path() gives a missing node when it is
            // absent, and asText(null) then passes null to DownloadType.forValue; every other
            // field must be present with the right JSON type.
            return new FailoverRule(requiredInt(node, "ruleId"),
                    requiredText(node, "source"),
                    requiredInt(node, "minErrorCode"),
                    requiredInt(node, "maxErrorCode"),
                    requiredInt(node, "retryCount"),
                    FailoverType.forValue(requiredText(node, "failoverType")),
                    DownloadType.forValue(node.path("downloadType").asText(null)));
        }

        @Override
        @Nonnull
        public FailoverRule parse(@Nonnull final JsonParser jsonParser) throws IOException, JsonContractException {
            // Reads the next whole JSON value into a tree and hands it to the node parser, so both
            // entry points apply the same checks; each call makes its own ObjectMapper.
            return parse((JsonNode) new ObjectMapper().readTree(jsonParser));
        }

        private static int requiredInt(@Nonnull final JsonNode node, @Nonnull final String field) throws JsonContractException {
            final JsonNode value = node.get(field);
            // isInt is true only for JSON integers held as int, so 3.0, "3" or a number too large
            // for an int all throw here.
            if (value == null || !value.isInt()) {
                throw new JsonContractException("failover rule needs an integer " + field);
            }
            return value.intValue();
        }

        @Nonnull
        private static String requiredText(@Nonnull final JsonNode node, @Nonnull final String field) throws JsonContractException {
            final JsonNode value = node.get(field);
            // Only a JSON string passes; a number, boolean or JSON null in the field throws.
            if (value == null || !value.isTextual()) {
                throw new JsonContractException("failover rule needs a text " + field);
            }
            return value.textValue();
        }
    }
}
