package com.amazon.avod.content.urlvending;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The URL sets vended for a title, keyed by URL set id, with the default one and, per URL set, where
 * to fail over to for each failover type.
 */
public class FailoverManager {
    private final String mDefaultUrlSetId;
    private final ImmutableMap<String, ContentUrl> mContentUrlsByUrlSetId;
    private final ImmutableMap<String, Map<FailoverType, FailoverInfo>> mFailoverInfosByUrlSetId;
    private final ImmutableSet<String> mStreamIds;

    @JsonCreator
    public FailoverManager(@JsonProperty("defaultUrlSetId") @Nonnull final String defaultUrlSetId,
            @JsonProperty("contentUrlsByUrlSetId") @Nonnull final Map<String, ContentUrl> contentUrlsByUrlSetId,
            @JsonProperty("failoverInfosByUrlSetId") @Nonnull final Map<String, Map<FailoverType, FailoverInfo>> failoverInfosByUrlSetId,
            @JsonProperty("streamIds") @Nonnull final Set<String> streamIds) {
        mDefaultUrlSetId = Preconditions.checkNotNull(defaultUrlSetId, "defaultUrlSetId");
        mContentUrlsByUrlSetId = ImmutableMap.copyOf(Preconditions.checkNotNull(contentUrlsByUrlSetId, "contentUrlsByUrlSetId"));
        mFailoverInfosByUrlSetId = ImmutableMap.copyOf(Preconditions.checkNotNull(failoverInfosByUrlSetId, "failoverInfosByUrlSetId"));
        mStreamIds = ImmutableSet.copyOf(Preconditions.checkNotNull(streamIds, "streamIds"));
    }

    @JsonProperty("defaultUrlSetId")
    @Nonnull
    public String getDefaultUrlSetId() {
        return mDefaultUrlSetId;
    }

    @JsonProperty("contentUrlsByUrlSetId")
    @Nonnull
    public Map<String, ContentUrl> getContentUrlsByUrlSetId() {
        return mContentUrlsByUrlSetId;
    }

    @JsonProperty("failoverInfosByUrlSetId")
    @Nonnull
    public Map<String, Map<FailoverType, FailoverInfo>> getFailoverInfosByUrlSetId() {
        return mFailoverInfosByUrlSetId;
    }

    @JsonProperty("streamIds")
    @Nonnull
    public Set<String> getStreamIds() {
        return mStreamIds;
    }

    @Nullable
    public ContentUrl getContentUrlForUrlSetId(@Nonnull final String urlSetId) {
        return mContentUrlsByUrlSetId.get(urlSetId);
    }

    /**
     * @return the URL of the default URL set, or null when the default URL set has none.
     */
    @JsonIgnore
    @Nullable
    public ContentUrl getDefaultContentUrl() {
        return mContentUrlsByUrlSetId.get(mDefaultUrlSetId);
    }

    /**
     * @return every URL vended, one per URL set.
     */
    @JsonIgnore
    @Nonnull
    public ImmutableList<ContentUrl> getExhaustiveContentUrlList() {
        return mContentUrlsByUrlSetId.values().asList();
    }

    /**
     * @return the default URL, then the URLs reached from it one after the other by seamless
     * failovers of the DEFAULT type; empty when there is no default URL.
     */
    @JsonIgnore
    @Nonnull
    public ImmutableList<ContentUrl> getOrderedContentUrlListForSeamlessFailovers() {
        final Set<String> visited = new LinkedHashSet<>();
        String urlSetId = mDefaultUrlSetId;
        while (urlSetId != null && mContentUrlsByUrlSetId.containsKey(urlSetId) && visited.add(urlSetId)) {
            final Map<FailoverType, FailoverInfo> failoverInfos = mFailoverInfosByUrlSetId.get(urlSetId);
            final FailoverInfo next = failoverInfos == null ? null : failoverInfos.get(FailoverType.DEFAULT);
            urlSetId = next != null && next.getFailoverMode() == FailoverMode.SEAMLESS ? next.getUrlSetId() : null;
        }
        final ImmutableList.Builder<ContentUrl> ordered = ImmutableList.builder();
        for (final String id : visited) {
            ordered.add(mContentUrlsByUrlSetId.get(id));
        }
        return ordered.build();
    }

    /**
     * @return where the URL set fails over to for the failover type, or null when it has no such
     * failover or the target URL set comes from a blacklisted origin.
     */
    @Nullable
    public FailoverInfo getFailoverInfoForFailoverType(@Nonnull final String urlSetId,
            @Nonnull final FailoverType failoverType, @Nonnull final Set<String> blacklistedOrigins) {
        final Map<FailoverType, FailoverInfo> failoverInfos = mFailoverInfosByUrlSetId.get(urlSetId);
        final FailoverInfo failoverInfo = failoverInfos == null ? null : failoverInfos.get(failoverType);
        if (failoverInfo == null) {
            return null;
        }
        final ContentUrl target = mContentUrlsByUrlSetId.get(failoverInfo.getUrlSetId());
        if (target != null && target.getOrigin() != null && blacklistedOrigins.contains(target.getOrigin())) {
            return null;
        }
        return failoverInfo;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("defaultUrlSetId", mDefaultUrlSetId)
                .add("urlSetIds", mContentUrlsByUrlSetId.keySet())
                .add("failoverInfos", mFailoverInfosByUrlSetId)
                .toString();
    }
}
