/*
 * Serves as the base of all title fragments, holding the version that selects a fragment's
 * concrete type and an optional validUntil string; subclasses pass their builder to the
 * constructor.
 */
package com.amazon.atv.title.v1;

import com.amazon.avod.util.json.SimpleParsers;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;

import javax.annotation.Nonnull;

/**
 * A fragment of a decorated title: its version and how long it is valid.
 */
public abstract class Fragment {
    @Nonnull
    public final String version;
    /**
     * Kept as the raw string from the builder; absent when the builder value was null.
     */
    public final Optional<String> validUntil;

    protected Fragment(@Nonnull final Builder builder) {
        version = builder.version;
        validUntil = Optional.fromNullable(builder.validUntil);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        // Accepts any Fragment subclass, so equality here depends only on version and validUntil.
        if (!(obj instanceof Fragment)) {
            return false;
        }
        final Fragment other = (Fragment) obj;
        return Objects.equal(version, other.version)
            && Objects.equal(validUntil, other.validUntil);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields equals compares.
        return Objects.hashCode(version, validUntil);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("version", version)
            .add("validUntil", validUntil)
            .toString();
    }

    /**
     * Builder class to help create a {@link Fragment}.
     */
    public abstract static class Builder {
        public String version;
        public String validUntil;

        @Nonnull
        public abstract Fragment build();
    }
}
