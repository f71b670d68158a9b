package com.amazon.avod.events;

import com.amazon.avod.events.EventQueryRequest.MatchType;
import com.amazon.avod.http.internal.TokenKey;
import com.amazon.avod.util.compare.OrderBy;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Class to build SQL query request parameters.
 */
public class EventQueryRequestBuilder {

    private final HashMap<String, String> mSelectionArgs;
    private final List<String> mOrdering;
    private long mOffset;
    private long mLimit;

    /** creates an empty builder without limit; see {@link #start()}. */
    public EventQueryRequestBuilder() {
        // A linked map keeps insertion order, so the selection arguments line up with their
        // clauses in the same order. The map is keyed by the generated selection text, so two
        // matches that produce the same text keep one entry with the later value.
        mSelectionArgs = Maps.newLinkedHashMap();
        mOrdering = Lists.newLinkedList();
        mOffset = 0;
        // A negative limit means build() emits no LIMIT clause.
        mLimit = -1;
    }

    /** starts building a query request. */
    public static EventQueryRequestBuilder start() {
        return new EventQueryRequestBuilder();
    }

    /** Adds a WHERE clause element to match the event id. */
    public EventQueryRequestBuilder addIdMatch(final long id) {
        return addMatch("_id", MatchType.EQUALS, Long.toString(id));
    }

    /** Adds a WHERE clause element to match the event type. */
    public EventQueryRequestBuilder addTypeMatch(@Nonnull final EventType eventType) {
        return addMatch("Type", MatchType.EQUALS, eventType.name());
    }

    /** Adds a WHERE clause element to match the event priority. */
    public EventQueryRequestBuilder addPriorityMatch(@Nonnull final EventPriority priority) {
        // Priority is stored as its ordinal, so reordering the EventPriority constants changes
        // which stored rows match.
        return addMatch("Priority", MatchType.EQUALS, Integer.toString(priority.ordinal()));
    }

    /** Adds a WHERE clause element to match the ASIN tag. */
    public EventQueryRequestBuilder addTagMatch(@Nullable final String tag) {
        return addMatch("ASIN", MatchType.EQUALS, tag);
    }

    /** Adds a WHERE clause element to match the event session id. */
    public EventQueryRequestBuilder addSessionIdMatch(@Nullable final String sessionId) {
        return addMatch("SessionId", MatchType.EQUALS, sessionId);
    }

    /**
     * Adds a WHERE clause element to match the token key associated with the event.
     * If {@code null} token key is passed, both {@code accountId} and {@code profileId} are set to null.
     */
    public EventQueryRequestBuilder addTokenKeyMatch(@Nullable final TokenKey tokenKey) {
        if (tokenKey == null) {
            return addMatch("AccountId", MatchType.EQUALS, null)
                  .addMatch("ProfileId", MatchType.EQUALS, null);
        }

        return addMatch("AccountId", MatchType.EQUALS, tokenKey.getAccountDirectedId())
              .addMatch("ProfileId", MatchType.EQUALS, tokenKey.getProfileDirectedId());
    }

    /** Adds a WHERE clause element to match the event processed state. */
    public EventQueryRequestBuilder addIsProcessedMatch(final boolean isProcessed) {
        // The processed flag is stored as "1" or "0".
        return addMatch("Processed", MatchType.EQUALS, isProcessed ? "1" : "0");
    }

    /** Adds a custom WHERE clause element to match. */
    public EventQueryRequestBuilder addMatch(@Nonnull final String column, @Nonnull final MatchType matchType, @Nullable final String value) {
        mSelectionArgs.put(matchType.createSelection(column, value), value);
        return this;
    }

    /** Adds an OrderBy clause. */
    public EventQueryRequestBuilder addOrderBy(final OrderBy ordering) {
        mOrdering.add(ordering.toString());
        return this;
    }

    /** Sets the LIMIT clause of the query. */
    public EventQueryRequestBuilder setLimit(final long offset, final long limit) {
        mOffset = offset;
        mLimit = limit;
        return this;
    }

    /** build the query request. */
    public EventQueryRequest build() {
        // build various parts of the query
        final List<String> selectionStatements = Lists.newLinkedList();
        final List<String> selectionArguments = Lists.newLinkedList();
        for (Map.Entry<String, String> entry: mSelectionArgs.entrySet()) {
            // Every clause is kept, but only non-null values become arguments. The argument list
            // is therefore only as long as the number of non-null values.
            selectionStatements.add(entry.getKey());

            if (entry.getValue() != null) {
                // null values are not passed as selection arguments
                selectionArguments.add(entry.getValue());
            }
        }

        final String selection = Joiner.on(" AND ").join(selectionStatements);
        final String[] selArgs = selectionArguments.toArray(new String[0]);
        final String sortOrder = mOrdering.isEmpty() ? null : Joiner.on(", ").join(mOrdering);
        // This is the "offset, count" form. For example, offset 0 and limit 200 give "0, 200". A
        // negative offset is clamped to 0. Locale.US keeps the digits ASCII.
        final String limit = mLimit < 0 ? null : String.format(Locale.US, "%d, %d", mOffset >= 0 ? mOffset : 0, mLimit);

        // The request captures values computed above, so changing the builder afterwards does not
        // alter a request that has already been built.
        return new EventQueryRequest() {
            @Override
            public String getSelection() {
                return selection;
            }

            @Override
            public String[] getSelectionArgs() {
                return selArgs;
            }

            @Override
            public String getSortOrder() {
                return sortOrder;
            }

            @Override
            public String getLimit() {
                return limit;
            }

            @Override
            public String toString() {
                return String.format(Locale.US, "select=[%s], args=[%s], sort=[%s], limit=[%s]",
                        getSelection(), Arrays.toString(getSelectionArgs()), getSortOrder(), getLimit());
            }
        };
    }
}
