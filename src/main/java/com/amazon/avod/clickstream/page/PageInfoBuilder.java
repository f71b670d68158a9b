/*
 * Collects page type, sub page type and page type id values, taken either from reportable-string
 * sources or copied from an existing PageInfo's map. build() writes them into a new PageInfo under
 * the keys pageType, subPageType, pageTypeIdSource and pageTypeId. copyFrom reads the same four
 * keys that build writes, so a built PageInfo can be loaded back through newBuilder. Each setter
 * overwrites the earlier value and returns the builder for chaining.
 */
package com.amazon.avod.clickstream.page;

import com.amazon.avod.clickstream.ClickstreamConstants.LengthLimits;
import com.amazon.avod.clickstream.util.ClickstreamDataUtils;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Fluent interface to simplify page information creation.
 *
 * @see PageInfo for details on page info construction
 */
public class PageInfoBuilder {
    private String mPageType;
    private String mPageTypeIDSource;
    private String mPageTypeID;
    private String mSubPageType;

    /** Create a new builder that mirrors the specified pageInfo instance. */
    public static PageInfoBuilder newBuilder(@Nonnull final PageInfo pageInfo) {
        return new PageInfoBuilder().copyFrom(pageInfo);
    }

    /** Create a new builder that has the specified PageType. */
    public static PageInfoBuilder newBuilder(@Nonnull final PageType pageType) {
        return new PageInfoBuilder().withPageType(pageType);
    }

    /**
     * Private, so instances come only from the two newBuilder factories.
     */
    private PageInfoBuilder() { }

    public PageInfoBuilder copyFrom(@Nonnull final PageInfo pageInfo) {
        Preconditions.checkNotNull(pageInfo, "pageInfo");
        final ImmutableMap<String, String> reportableData = pageInfo.getReportableData();
        // A key missing from the map yields null, which overwrites any value set earlier on this
        // builder.
        mPageType = reportableData.get("pageType");
        mSubPageType = reportableData.get("subPageType");
        mPageTypeIDSource = reportableData.get("pageTypeIdSource");
        mPageTypeID = reportableData.get("pageTypeId");
        return this;
    }

    public PageInfoBuilder withPageType(@Nonnull final PageType pageType) {
        mPageType = Preconditions.checkNotNull(pageType).getReportableString();
        return this;
    }

    public PageInfoBuilder withSubPageType(@Nullable final SubPageType subPageType) {
        // Passing null clears an earlier sub page type instead of leaving it in place.
        mSubPageType = (subPageType != null) ? subPageType.getReportableString() : null;
        return this;
    }

    public PageInfoBuilder withPageTypeId(@Nonnull final PageTypeIDSource pageTypeIDSource,
                                          @Nullable final String pageTypeID) {
        // The source is required but the id may be null, and both fields are replaced together.
        mPageTypeIDSource = Preconditions.checkNotNull(pageTypeIDSource, "pageTypeIdSource").getReportableString();
        mPageTypeID = pageTypeID;
        return this;
    }

    public PageInfo build() {
        // Only the sub page type and page type id are checked against length limits, and the check
        // runs before the map is assembled.
        ClickstreamDataUtils.warnLength(mSubPageType, "SubPageType", LengthLimits.SUB_PAGE_TYPE);
        ClickstreamDataUtils.warnLength(mPageTypeID, "PageTypeID", LengthLimits.PAGE_TYPE_ID);
        final ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
        // These key names must match the ones read in copyFrom, or a builder copied from this
        // PageInfo loses fields.
        ClickstreamDataUtils.optAddValue(builder, "pageType", mPageType);
        ClickstreamDataUtils.optAddValue(builder, "subPageType", mSubPageType);
        ClickstreamDataUtils.optAddValue(builder, "pageTypeIdSource", mPageTypeIDSource);
        ClickstreamDataUtils.optAddValue(builder, "pageTypeId", mPageTypeID);
        return new PageInfo(builder.build());
    }
}
