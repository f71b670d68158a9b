/*
 * Holds a list of failover rules, each built from an error source, a status-code range, a count, a
 * failover type and a download type. A single shared default instance is built from a fixed list
 * of eight rules. The nested Parser builds new instances from a JSON array, either from a tree
 * node or a streaming parser, and hands each element to FailoverRule.Parser. Instances keep the
 * rules in the order they were given.
 */
package com.amazon.avod.content.urlvending;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.util.json.JacksonJsonParser;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.ListParser;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nonnull;

/** Class represents a set of FailoverRules */
public class FailoverMap {

    // Origin identifier
    public static final String LIVE_PLAYBACK_ORIGIN = "LivePlaybackOrigin";

    // Source identifier
    public static final String ANYWHERE = "anywhere";

    // Source identifier
    public static final String MIDAS = "Midas";

    // Source identifier
    public static final String CDN = "CDN";

    /**
     * The list is built once when the class loads and is shared by every caller of
     * getDefaultInstance. Being immutable, one user cannot change the rules that another user
     * sees.
     */
    private static final ImmutableList<FailoverRule> DEFAULT_FAILOVER_RULE_LIST =
            ImmutableList.<FailoverRule>builder()
                    .add(new FailoverRule(1, LIVE_PLAYBACK_ORIGIN, 260, 260, 1, FailoverType.CLOSE_PLAYER, DownloadType.ANY))
                    .add(new FailoverRule(2, ANYWHERE, 591, 591, 1, FailoverType.ORIGIN, DownloadType.ANY))
                    .add(new FailoverRule(3, LIVE_PLAYBACK_ORIGIN, 404, 404, 100, FailoverType.ORIGIN, DownloadType.FRAGMENT))
                    .add(new FailoverRule(4, LIVE_PLAYBACK_ORIGIN, 400, 599, 3, FailoverType.ORIGIN, DownloadType.MANIFEST))
                    .add(new FailoverRule(5, MIDAS, 400, 599, 3, FailoverType.MANIFEST_SERVICE, DownloadType.ANY))
                    .add(new FailoverRule(6, CDN, 400, 599, 3, FailoverType.CDN, DownloadType.ANY))
                    .add(new FailoverRule(7, ANYWHERE, ContentException.TIMEOUT_STATUS_CODE, ContentException.TIMEOUT_STATUS_CODE, 3, FailoverType.CDN, DownloadType.ANY))
                    .add(new FailoverRule(8, ANYWHERE, 400, 599, 3, FailoverType.CDN, DownloadType.ANY))
                    .build();

    /**
     * This must stay below DEFAULT_FAILOVER_RULE_LIST, because static fields are set in the order
     * they appear. If it moved above, the constructor would receive null and fail its null check.
     */
    private static final FailoverMap DEFAULT_INSTANCE = new FailoverMap(DEFAULT_FAILOVER_RULE_LIST);

    /** Returns default failover map, which can be used when applying custom failover map is not needed */
    public static FailoverMap getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    private final List<FailoverRule> mFailoverRuleList;

    public FailoverMap(final @Nonnull ImmutableList<FailoverRule> failoverRules) {
        mFailoverRuleList = Preconditions.checkNotNull(failoverRules, "failoverRulesList");
    }

    public List<FailoverRule> getFailoverRuleList() {
        // This returns the stored immutable list itself, so a caller that needs a different order,
        // such as sorting by priority, must copy it first.
        return mFailoverRuleList;
    }

    /** Parser for {@link FailoverMap} */
    public static class Parser implements JacksonJsonParser<FailoverMap> {

        /**
         * One list parser is reused for every call and parses each array element with
         * FailoverRule.Parser. Parse failures surface as IOException or JsonContractException, not
         * as an empty map.
         */
        private final ListParser<FailoverRule> mParser = ListParser.newParser(new FailoverRule.Parser());

        @Override
        public @Nonnull FailoverMap parse(final @Nonnull JsonNode node)
                throws IOException, JsonContractException {
            return new FailoverMap(mParser.parse(node));
        }

        @Override
        public @Nonnull FailoverMap parse(final @Nonnull JsonParser jsonParser)
                throws IOException, JsonContractException {
            // The streaming path and the tree path share the same list parser, so both forms of
            // the same JSON give equal rule lists.
            return new FailoverMap(mParser.parse(jsonParser));
        }
    }
}
