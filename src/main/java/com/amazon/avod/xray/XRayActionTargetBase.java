/*
 * Holds the type and version shared by X-Ray action targets; each subclass supplies a Builder
 * whose public fields are set directly and whose build passes itself to this constructor.
 */
package com.amazon.avod.xray;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * A target of X-Ray actions: what an action adds to or removes from the X-Ray view.
 */
public abstract class XRayActionTargetBase {
    public final String type;
    public final int version;

    protected XRayActionTargetBase(@Nonnull final Builder builder) {
        // A missing type throws NullPointerException at construction; version needs no check,
        // since an unset int is 0.
        type = Preconditions.checkNotNull(builder.type, "Unexpected null field: type");
        version = builder.version;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof XRayActionTargetBase)) {
            return false;
        }
        final XRayActionTargetBase other = (XRayActionTargetBase) obj;
        // Compares type and version only, the same two fields that hashCode combines.
        return Objects.equal(type, other.type) && version == other.version;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(type, version);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("type", type).add("version", version).toString();
    }

    /**
     * Builder class to help create a {@link XRayActionTargetBase}.
     */
    public abstract static class Builder {
        /**
         * Stays null unless it is set, and build then fails through the constructor check.
         */
        public String type;
        public int version;

        @Nonnull
        public abstract XRayActionTargetBase build();
    }
}
