/*
 * Defines the immutable base purchase request, seven optional string fields plus one flag, with
 * value equality, a public-field Builder and a JSON Generator. The constructor copies builder
 * fields into the instance, turning null strings into absent Optionals. Generator writes the base
 * fields, then passes the same open object to the writer of whichever known subclass the value
 * belongs to. One generate call therefore serializes a subclass instance completely.
 */
package com.amazon.atv.purchase;

import com.amazon.avod.util.json.JacksonJsonGenerator;
import com.amazon.avod.util.json.SimpleGenerators;
import com.fasterxml.jackson.core.JsonGenerator;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.io.IOException;

/**
 * equals accepts any PurchaseRequest, subclasses included, and compares only the eight fields
 * declared here.
 */
public class PurchaseRequest {

    public final Optional<String> purchaseChannel;

    public final Optional<String> clientIP;

    public final Optional<String> ubid;

    public final Optional<String> authSupportedModel;

    public final Optional<String> firmware;

    public final boolean multiFactorAuthSupportedInApp;

    public final Optional<String> associateTag;

    public final Optional<String> testAuthorization;

    /**
     * Protected so that subclasses can pass their own builder through; it only reads builder
     * fields, so the builder may be reused or changed after build().
     */
    protected PurchaseRequest(Builder builder) {
        this.purchaseChannel = Optional.fromNullable(builder.purchaseChannel);
        this.clientIP = Optional.fromNullable(builder.clientIP);
        this.ubid = Optional.fromNullable(builder.ubid);
        this.authSupportedModel = Optional.fromNullable(builder.authSupportedModel);
        this.firmware = Optional.fromNullable(builder.firmware);
        this.multiFactorAuthSupportedInApp = builder.multiFactorAuthSupportedInApp;
        this.associateTag = Optional.fromNullable(builder.associateTag);
        this.testAuthorization = Optional.fromNullable(builder.testAuthorization);
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }

        if (!(other instanceof PurchaseRequest)) {
            return false;
        }

        PurchaseRequest casted = (PurchaseRequest)other;
        return Objects.equal(purchaseChannel, casted.purchaseChannel)
            && Objects.equal(clientIP, casted.clientIP)
            && Objects.equal(ubid, casted.ubid)
            && Objects.equal(authSupportedModel, casted.authSupportedModel)
            && Objects.equal(firmware, casted.firmware)
            && Objects.equal(multiFactorAuthSupportedInApp, casted.multiFactorAuthSupportedInApp)
            && Objects.equal(associateTag, casted.associateTag)
            && Objects.equal(testAuthorization, casted.testAuthorization);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(purchaseChannel, clientIP, ubid, authSupportedModel, firmware, multiFactorAuthSupportedInApp, associateTag, testAuthorization);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("purchaseChannel", purchaseChannel)
            .add("clientIP", clientIP)
            .add("ubid", ubid)
            .add("authSupportedModel", authSupportedModel)
            .add("firmware", firmware)
            .add("multiFactorAuthSupportedInApp", multiFactorAuthSupportedInApp)
            .add("associateTag", associateTag)
            .add("testAuthorization", testAuthorization)
            .toString();
    }

    /**
     * Subclass builders extend this one to add their fields; unset strings stay null and become
     * absent, and the flag defaults to false.
     */
    public static class Builder {
        public String purchaseChannel;

        public String clientIP;

        public String ubid;

        public String authSupportedModel;

        public String firmware;

        public boolean multiFactorAuthSupportedInApp;

        public String associateTag;

        public String testAuthorization;

        public PurchaseRequest build() {
            return new PurchaseRequest(this);
        }
    }

    public static class Generator implements JacksonJsonGenerator<PurchaseRequest> {
        private final SimpleGenerators.StringGenerator mpurchaseChannelGenerator = SimpleGenerators.StringGenerator.INSTANCE;

        private final SimpleGenerators.StringGenerator mclientIPGenerator = SimpleGenerators.StringGenerator.INSTANCE;

        private final SimpleGenerators.StringGenerator mubidGenerator = SimpleGenerators.StringGenerator.INSTANCE;

        private final SimpleGenerators.StringGenerator mAuthSupportedModelGenerator = SimpleGenerators.StringGenerator.INSTANCE;

        private final SimpleGenerators.StringGenerator mfirmwareGenerator = SimpleGenerators.StringGenerator.INSTANCE;

        private final SimpleGenerators.StringGenerator massociateTagGenerator = SimpleGenerators.StringGenerator.INSTANCE;

        private final SimpleGenerators.StringGenerator mtestAuthorizationGenerator = SimpleGenerators.StringGenerator.INSTANCE;

        /**
         * Created lazily and only once: PurchaseOfferRequest.Generator extends this class, so
         * creating it eagerly in a field initializer would construct another instance of this
         * class, which would construct another, until the stack overflowed. Suppliers.memoize also
         * makes the first get() thread-safe.
         */
        private final Supplier<PurchaseVideoRequest.Generator> mPurchaseVideoRequestGenerator = Suppliers.memoize(new Supplier<PurchaseVideoRequest.Generator>() {

            @Override
            public PurchaseVideoRequest.Generator get() {
                return new PurchaseVideoRequest.Generator();
            }
        });

        private final Supplier<PurchaseOfferRequest.Generator> mPurchaseOfferRequestGenerator = Suppliers.memoize(new Supplier<PurchaseOfferRequest.Generator>() {

            @Override
            public PurchaseOfferRequest.Generator get() {
                return new PurchaseOfferRequest.Generator();
            }
        });


        /**
         * Opens and closes the object around writeFields; subclass generators inherit this method,
         * so it is the entry point for every request type.
         */
        @Override
        public void generate(final PurchaseRequest value, final JsonGenerator jgen) throws IOException {
            jgen.writeStartObject();
            writeFields(value, jgen);
            jgen.writeEndObject();
        }

        /**
         * Field order is the present base strings and the always-written flag, then subclass
         * fields. Example: a plain request with only clientIP set writes clientIP, then
         * multiFactorAuthSupportedInApp false.
         */
        public void writeFields(final PurchaseRequest value, final JsonGenerator jgen) throws IOException {
            if (value.purchaseChannel.isPresent()) {
                jgen.writeFieldName("purchaseChannel");
                mpurchaseChannelGenerator.generate(value.purchaseChannel.get(), jgen);
            }
            if (value.clientIP.isPresent()) {
                jgen.writeFieldName("clientIP");
                mclientIPGenerator.generate(value.clientIP.get(), jgen);
            }
            if (value.ubid.isPresent()) {
                jgen.writeFieldName("ubid");
                mubidGenerator.generate(value.ubid.get(), jgen);
            }
            if (value.authSupportedModel.isPresent()) {
                jgen.writeFieldName("authSupportedModel");
                mAuthSupportedModelGenerator.generate(value.authSupportedModel.get(), jgen);
            }
            if (value.firmware.isPresent()) {
                jgen.writeFieldName("firmware");
                mfirmwareGenerator.generate(value.firmware.get(), jgen);
            }
            jgen.writeFieldName("multiFactorAuthSupportedInApp");
            SimpleGenerators.generatePrimitiveBoolean(value.multiFactorAuthSupportedInApp, jgen);
            if (value.associateTag.isPresent()) {
                jgen.writeFieldName("associateTag");
                massociateTagGenerator.generate(value.associateTag.get(), jgen);
            }
            if (value.testAuthorization.isPresent()) {
                jgen.writeFieldName("testAuthorization");
                mtestAuthorizationGenerator.generate(value.testAuthorization.get(), jgen);
            }
            // write the fields of known subclasses
            if(value instanceof PurchaseVideoRequest) {
                mPurchaseVideoRequestGenerator.get().writeFields((PurchaseVideoRequest)value, jgen);
            }
            
            // Each subclass writer is guarded by its own instanceof test and adds fields into the
            // object already being filled, so it must not open or close braces itself; a value
            // matching neither test gets only the base fields.
            if(value instanceof PurchaseOfferRequest) {
                mPurchaseOfferRequestGenerator.get().writeFields((PurchaseOfferRequest)value, jgen);
            }

        }
    }

}
