/*
 * Carries the parameters of a collections-preview request as an immutable value made through the
 * nested Builder, the only way to construct it from outside. Six fields are required: version,
 * decorationScheme, pageId, pageType, campaignContentList and sectionType. The private constructor
 * rejects a null in any of them. The other thirteen are held as Guava Optional values, absent when
 * the builder left them null. equals, hashCode and toString all cover the same nineteen fields, so
 * a new field has to be added to each of them and to the Builder to keep them consistent.
 */
package com.amazon.atv.discovery;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.util.Date;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class GetCollectionsPreviewRequest {
    /**
     * The Optional wrappers are never null themselves, only possibly absent. Callers test with
     * isPresent or read with or instead of null checks.
     */
    @Nonnull
    public final Optional<String> debugAttributeBranchInfoSubBranch;
    @Nonnull
    public final Optional<String> titleActionScheme;
    @Nonnull
    public final Optional<String> featureScheme;
    @Nonnull
    public final String version;
    @Nonnull
    public final String decorationScheme;
    @Nonnull
    public final String pageId;
    @Nonnull
    public final Optional<String> debugAttributeBranchInfoBranch;
    @Nonnull
    public final String pageType;
    @Nonnull
    public final Optional<Mode> debugAttributeBranchInfoMode;
    /**
     * Date is mutable and is kept by reference from the builder, so changes made to that Date
     * object after build show up in this request.
     */
    @Nonnull
    public final Optional<Date> timestamp;
    @Nonnull
    public final Optional<String> serviceToken;
    /**
     * Stored as the very ByteBuffer object the builder held. ByteBuffer equality and hashing cover
     * only the bytes from position to limit, so reading from the buffer changes how this request
     * compares.
     */
    @Nonnull
    public final ByteBuffer campaignContentList;
    @Nonnull
    public final Optional<String> clientIpAddress;
    @Nonnull
    public final Optional<DebugLevel> debugLevel;
    @Nonnull
    public final Optional<String> dynamicFeatures;
    @Nonnull
    public final Optional<String> osLocale;
    @Nonnull
    public final SectionType sectionType;
    @Nonnull
    public final Optional<String> variant;
    @Nonnull
    public final Optional<DebugContext> debugContext;
    
    /**
     * Required fields are checked in declaration order, and the first null one stops construction.
     * With both version and pageId null, the message is "Unexpected null field: version" and
     * pageId is never reached.
     */
    private GetCollectionsPreviewRequest(@Nonnull final Builder builder) {
        this.debugAttributeBranchInfoSubBranch = Optional.fromNullable(builder.debugAttributeBranchInfoSubBranch);
        this.titleActionScheme = Optional.fromNullable(builder.titleActionScheme);
        this.featureScheme = Optional.fromNullable(builder.featureScheme);
        this.version = Preconditions.checkNotNull(builder.version, "Unexpected null field: version");
        this.decorationScheme = Preconditions.checkNotNull(builder.decorationScheme, "Unexpected null field: decorationScheme");
        this.pageId = Preconditions.checkNotNull(builder.pageId, "Unexpected null field: pageId");
        this.debugAttributeBranchInfoBranch = Optional.fromNullable(builder.debugAttributeBranchInfoBranch);
        this.pageType = Preconditions.checkNotNull(builder.pageType, "Unexpected null field: pageType");
        this.debugAttributeBranchInfoMode = Optional.fromNullable(builder.debugAttributeBranchInfoMode);
        this.timestamp = Optional.fromNullable(builder.timestamp);
        this.serviceToken = Optional.fromNullable(builder.serviceToken);
        this.campaignContentList = Preconditions.checkNotNull(builder.campaignContentList, "Unexpected null field: campaignContentList");
        this.clientIpAddress = Optional.fromNullable(builder.clientIpAddress);
        this.debugLevel = Optional.fromNullable(builder.debugLevel);
        this.dynamicFeatures = Optional.fromNullable(builder.dynamicFeatures);
        this.osLocale = Optional.fromNullable(builder.osLocale);
        this.sectionType = Preconditions.checkNotNull(builder.sectionType, "Unexpected null field: sectionType");
        this.variant = Optional.fromNullable(builder.variant);
        this.debugContext = Optional.fromNullable(builder.debugContext);        
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof GetCollectionsPreviewRequest)) {
            return false;
        }
        GetCollectionsPreviewRequest other = (GetCollectionsPreviewRequest) o;
        // Compares field by field through Objects.equal. Two requests that both left an optional
        // field null match on it, because each holds Optional.absent().
        return Objects.equal(debugAttributeBranchInfoSubBranch, other.debugAttributeBranchInfoSubBranch)
                && Objects.equal(titleActionScheme, other.titleActionScheme)
                && Objects.equal(featureScheme, other.featureScheme)
                && Objects.equal(version, other.version)
                && Objects.equal(decorationScheme, other.decorationScheme)
                && Objects.equal(pageId, other.pageId)
                && Objects.equal(debugAttributeBranchInfoBranch, other.debugAttributeBranchInfoBranch)
                && Objects.equal(pageType, other.pageType)
                && Objects.equal(debugAttributeBranchInfoMode, other.debugAttributeBranchInfoMode)
                && Objects.equal(timestamp, other.timestamp)
                && Objects.equal(serviceToken, other.serviceToken)
                && Objects.equal(campaignContentList, other.campaignContentList)
                && Objects.equal(clientIpAddress, other.clientIpAddress)
                && Objects.equal(debugLevel, other.debugLevel)
                && Objects.equal(dynamicFeatures, other.dynamicFeatures)
                && Objects.equal(osLocale, other.osLocale)
                && Objects.equal(sectionType, other.sectionType)
                && Objects.equal(variant, other.variant)
                && Objects.equal(debugContext, other.debugContext);
    }

    @Override
    public int hashCode() {
        // Lists the same nineteen fields as equals, so equal requests always hash alike. The hash
        // follows the current content of the Date and ByteBuffer, so it can change if those
        // objects are mutated.
        return Objects.hashCode(debugAttributeBranchInfoSubBranch, titleActionScheme, featureScheme, version,
                decorationScheme, pageId, debugAttributeBranchInfoBranch, pageType, debugAttributeBranchInfoMode,
                timestamp, serviceToken, campaignContentList, clientIpAddress, debugLevel, dynamicFeatures, osLocale,
                sectionType, variant, debugContext);
    }

    @Override
    public String toString() {
        // Each Optional prints as its wrapper, so absent fields still appear in the output instead
        // of being dropped.
        return MoreObjects.toStringHelper(this)
                .add("debugAttributeBranchInfoSubBranch", debugAttributeBranchInfoSubBranch)
                .add("titleActionScheme", titleActionScheme)
                .add("featureScheme", featureScheme)
                .add("version", version)
                .add("decorationScheme", decorationScheme)
                .add("pageId", pageId)
                .add("debugAttributeBranchInfoBranch", debugAttributeBranchInfoBranch)
                .add("pageType", pageType)
                .add("debugAttributeBranchInfoMode", debugAttributeBranchInfoMode)
                .add("timestamp", timestamp)
                .add("serviceToken", serviceToken)
                .add("campaignContentList", campaignContentList)
                .add("clientIpAddress", clientIpAddress)
                .add("debugLevel", debugLevel)
                .add("dynamicFeatures", dynamicFeatures)
                .add("osLocale", osLocale)
                .add("sectionType", sectionType)
                .add("variant", variant)
                .add("debugContext", debugContext)
                .toString();
    }
    
    /**
     * Every field starts null, and there are no setters or checks. A missing required value only
     * shows up as a NullPointerException when build is called.
     */
    public static class Builder {
        @Nullable
        public String debugAttributeBranchInfoSubBranch;
        @Nullable
        public String titleActionScheme;
        @Nullable
        public String featureScheme;
        @Nullable
        public String version;
        @Nullable
        public String decorationScheme;
        @Nullable
        public String pageId;
        @Nullable
        public String debugAttributeBranchInfoBranch;
        @Nullable
        public String pageType;
        @Nullable
        public Mode debugAttributeBranchInfoMode;
        @Nullable
        public Date timestamp;
        @Nullable
        public String serviceToken;
        @Nullable
        public ByteBuffer campaignContentList;
        @Nullable
        public String clientIpAddress;
        @Nullable
        public DebugLevel debugLevel;
        @Nullable
        public String dynamicFeatures;
        @Nullable
        public String osLocale;
        @Nullable
        public SectionType sectionType;
        @Nullable
        public String variant;
        @Nullable
        public DebugContext debugContext;
    
        /**
         * Each call makes a new request from the builder's current fields. One builder can
         * therefore produce several requests, and later edits to the builder do not change
         * requests already built.
         */
        public GetCollectionsPreviewRequest build() {
            return new GetCollectionsPreviewRequest(this);
        }
    }
}
