package com.amazon.avod.ads.parser.vast;

import com.google.common.base.MoreObjects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A StaticResource, IFrameResource or HTMLResource element.
 */
public class VastResource {
    /**
     * The element the resource came from.
     */
    public enum Type {
        STATIC,
        IFRAME,
        HTML
    }

    private final Type mType;
    private final String mCreativeType;
    private final String mValue;

    public VastResource(@Nonnull final Type type, @Nullable final String creativeType, @Nullable final String value) {
        mType = type;
        mCreativeType = creativeType;
        mValue = value;
    }

    @Nonnull
    public Type getType() {
        return mType;
    }

    /**
     * @return the MIME type of a static resource, else null.
     */
    @Nullable
    public String getCreativeType() {
        return mCreativeType;
    }

    /**
     * @return the URI (static, iframe) or the HTML text of the resource.
     */
    @Nullable
    public String getValue() {
        return mValue;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("type", mType).add("creativeType", mCreativeType).add("value", mValue).toString();
    }
}
