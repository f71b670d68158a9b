package com.amazon.atv.purchase;

import com.fasterxml.jackson.core.JsonGenerator;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.io.IOException;

/**
 * A purchase request for a video. The app sets no fields beyond those of {@link PurchaseRequest}.
 */
public class PurchaseVideoRequest extends PurchaseRequest {
    protected PurchaseVideoRequest(final Builder builder) {
        super(builder);
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof PurchaseVideoRequest && super.equals(other);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode());
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("purchaseRequest", super.toString())
                .toString();
    }

    public static class Builder extends PurchaseRequest.Builder {
        @Override
        public PurchaseVideoRequest build() {
            return new PurchaseVideoRequest(this);
        }
    }

    /**
     * Writes only this class's fields (none), with no enclosing braces.
     * PurchaseRequest.Generator.writeFields calls it after writing the base fields.
     */
    public static class Generator extends PurchaseRequest.Generator {
        public void writeFields(final PurchaseVideoRequest rightType, final JsonGenerator jgen) throws IOException {
            // No fields of its own.
        }
    }
}
