package com.amazon.avod.content.urlvending;

import android.util.Pair;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** This class tallies the failure counts for rules and provides failover type to use for a {@link ContentException} */
public class FailoverRuleStatusManager {

    private final List<FailoverRule> mFailoverRuleList;
    private final Map<Integer, Integer> mFailoverStatusMap;
    private final Object mStatusMapMutex = new Object();
    private boolean mIsStatusMapEmpty;

    /** Constructor */
    public FailoverRuleStatusManager(final @Nonnull FailoverMap failoverMap) {
        Preconditions.checkNotNull(failoverMap, "failoverMap");

        // Store FailoverRule list in priority order
        mFailoverRuleList = Lists.newArrayList();
        // The rules are copied before sorting, because the FailoverMap list is immutable and
        // sorting it in place would throw. The order comes from FailoverRule's own comparison.
        mFailoverRuleList.addAll(failoverMap.getFailoverRuleList());
        Collections.sort(mFailoverRuleList);

        // Setup the map
        mFailoverStatusMap = Maps.newHashMap();
        for (FailoverRule rule : mFailoverRuleList) {
            // Every rule id starts at zero, because the get() calls below unbox the count and
            // would throw for an id that is missing. Rules that share an id also share one
            // counter.
            mFailoverStatusMap.put(rule.getRuleId(), 0);
        }
        // This flag lets clearStatusMap skip the reset loop and the log when nothing has been
        // counted since the last clear.
        mIsStatusMapEmpty = true;
    }

    /**
     * Clear error map
     * @param reason for reset
     */
    public void clearStatusMap(final @Nullable String reason) {
        // Java monitors are reentrant, so the call from updateStatusAndGetFailoverType, which
        // already holds this mutex, does not deadlock.
        synchronized (mStatusMapMutex) {
            if (!mIsStatusMapEmpty) {
                DLog.devf("FailoverRuleStatusManager clearing error map reason:%s", reason);
                // Replacing the value of an existing key is not a structural change to the
                // HashMap, so iterating keySet while calling put does not throw.
                for (int key : mFailoverStatusMap.keySet()) {
                    mFailoverStatusMap.put(key, 0);
                }
                mIsStatusMapEmpty = true;
            }
        }
    }

    /**
     * Updates status map and returns the failover type to use based on errorCode and errorSource
     * @param errorSource source of the failure
     * @param errorCode http errorCode for the failure
     * @param downloadType type of the failed download
     * @return failover type to use and the id of the rule that selected it
     */
    @Nonnull
    /* package */ Pair<FailoverType, String> updateStatusAndGetFailoverType(final @Nonnull String errorSource,
            final int errorCode,
            final @Nonnull DownloadType downloadType) {

        synchronized (mStatusMapMutex) {
            DLog.logf("FailoverRuleStatusManager registering failure: %s-%s-%s", errorSource, errorCode, downloadType.toString());

            for (FailoverRule rule : mFailoverRuleList) {
                final int count = mFailoverStatusMap.get(rule.getRuleId());
                DLog.devf("FailoverRuleStatusManager RuleId:%s Count:%s", rule.getRuleId(), count);
            }

            for (FailoverRule rule : mFailoverRuleList) {
                // Only the first matching rule in sorted order is counted. The break keeps a
                // single failure from also counting toward lower rules.
                if (rule.matches(errorSource, errorCode, downloadType)) {

                    int count = mFailoverStatusMap.get(rule.getRuleId());
                    count++;

                    // With a retry count of 3, the first two failures store 1 and 2 and return
                    // NO_ACTION, and the third one fires. A retry count of 1 or less fires on the
                    // first match.
                    if (count >= rule.getRetryCount()) {
                        // Reset all counters when we failover
                        clearStatusMap(rule.getFailoverType().toString());
                        final String ruleId = Integer.toString(rule.getRuleId());
                        DLog.logf("FailoverRuleStatusManager returning %s for %s-%s", rule.getFailoverType().toString(), errorSource, errorCode);
                        return new Pair<>(rule.getFailoverType(), ruleId);
                    } else {
                        mFailoverStatusMap.put(rule.getRuleId(), count);
                        mIsStatusMapEmpty = false;
                    }

                    break;
                }
            }

            DLog.logf("FailoverRuleStatusManager returning %s for %s-%s", FailoverType.NO_ACTION.toString(), errorSource, errorCode);
            // An empty rule id means either that no rule matched or that a matching rule is still
            // below its retry count.
            return new Pair<>(FailoverType.NO_ACTION, "");
        }
    }

    @Nonnull
    public Pair<FailoverType, String> getFailoverType(final @Nonnull ContentException contentException,
            final @Nonnull DownloadType downloadType) {
        Preconditions.checkNotNull(contentException, "contentException");

        // The source is trimmed and lowercased with Locale.US before matching, and a null or empty
        // source becomes "".
        final String errorSource = Strings.isNullOrEmpty(contentException.getFailoverSource()) ? "" : contentException.getFailoverSource().trim().toLowerCase(Locale.US);
        return updateStatusAndGetFailoverType(errorSource, contentException.getStatusCode(), downloadType);
    }
}
