/*
 * Holds an immutable snapshot of a device's metadata, software and hardware properties plus an app
 * version, and turns it into the request body sent to the capability service. Each of the three
 * parts is made through its own Builder, which turns null or empty optional strings into absent
 * values and rejects null required strings. AVAndroidDeviceCapabilities then insists that all
 * three parts are non-null. JsonRequestGenerator first writes the parts as one nested JSON
 * document into a byte buffer. It then embeds that whole document as a single string field of an
 * outer object, next to the schema, the client version and a test flag.
 */
package com.amazon.avod.capabilities.dcaps;

import com.amazon.avod.json.JacksonJsonFactoryCache;
import com.amazon.avod.parser.JsonUtils;
import com.amazon.avod.util.Preconditions2;
import com.amazon.avod.util.json.JacksonJsonGenerator;
import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonGenerator;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Represents an instance of the Android Device Capabilities data.
 *
 * It includes the "metadata", "software" and "hardware" objects of AVAndroidDeviceCapabilities.
 */
public class AVAndroidDeviceCapabilities implements Serializable {

    /**
     * Set once in the constructor and never null afterwards; each comes from the matching nested
     * Builder and is read field by field by JsonRequestGenerator.
     */
    public final Metadata metadata;
    public final Software software;
    public final Hardware hardware;

    /**
     * Version of this app. Example: 12345678
     */
    public final int appVersion;

    /**
     * Schema to use to publish to DCAPS.
     */
    private final String schemaUrl;

    /**
     * @param metadata The static info about the "this" host device
     * @param software The static info about the software the "this" host device
     * @param hardware The capabilities of the "this" host device
     * @param appVersion The application version (Example 12345678)
     */
    public AVAndroidDeviceCapabilities(
            @Nonnull Metadata metadata,
            @Nonnull Software software,
            @Nonnull Hardware hardware,
            @Nonnegative int appVersion) {
        // Each null check throws a NullPointerException carrying the argument name, so no snapshot
        // exists with a missing part.
        this.metadata = Preconditions.checkNotNull(metadata, "metadata");
        this.software = Preconditions.checkNotNull(software, "software");
        this.hardware = Preconditions.checkNotNull(hardware, "hardware");
        // appVersion later forms the client_version string, so 12345678 here becomes
        // android.12345678 in the request.
        this.appVersion = Preconditions2.checkNonNegative(appVersion, "appVersion");
        // Every instance gets this same fixed value, so the field never differs between two
        // instances even though equals and hashCode include it.
        this.schemaUrl = "http://schema-host.example/schema/AVAndroidDeviceCapabilities/2.0";
    }

    /**
     * Equality covers metadata, software, hardware and schemaUrl but not appVersion, so two
     * snapshots that differ only in app version compare equal and hash the same.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        } else if (!(obj instanceof AVAndroidDeviceCapabilities)) {
            return false;
        }

        final AVAndroidDeviceCapabilities that = (AVAndroidDeviceCapabilities) obj;

        return Objects.equal(this.metadata, that.metadata)
            && Objects.equal(this.software, that.software)
            && Objects.equal(this.hardware, that.hardware)
            && Objects.equal(this.schemaUrl, that.schemaUrl);
    }

    @Override
    public int hashCode() {
        // Uses exactly the four fields equals compares, which keeps equal objects' hash codes
        // equal.
        return Objects.hashCode(this.metadata, this.software, this.hardware, this.schemaUrl);
    }

    /**
     * Serialization code mapping our object to what DCAPS wants
     */
    public static class JsonRequestGenerator implements JacksonJsonGenerator<AVAndroidDeviceCapabilities> {

        /**
         * Works in two passes: the three parts are written by a separate in-memory generator, and
         * the finished text is then written as the string value of the capabilities field. The
         * receiver therefore gets JSON text inside a JSON string, not a nested object; a document
         * like {"metadata":{...}} arrives quoted, with its inner quotes escaped by the outer
         * generator.
         */
        @Override
        public void generate(final AVAndroidDeviceCapabilities capabilities, final JsonGenerator generator) throws IOException {
            // Collects the inner document's UTF-8 bytes; it exists only for the length of this
            // call.
            final ByteArrayOutputStream escapeBuffer = new ByteArrayOutputStream();
            // A separate generator is needed because the caller's generator must receive the inner
            // document as one string value rather than as structure.
            final JsonGenerator escapeGenerator = JacksonJsonFactoryCache.JSON_FACTORY
                    .createGenerator(escapeBuffer, JsonEncoding.UTF8);

            final Metadata metadata = capabilities.metadata;

            final Software software = capabilities.software;

            final Hardware hardware = capabilities.hardware;

            // Opens the inner root object; the part objects are nested under it in the fixed order
            // metadata, software, hardware.
            escapeGenerator.writeStartObject();
            escapeGenerator.writeObjectFieldStart("metadata");
            // Optional string fields go through the JsonUtils helper, while required strings and
            // all numbers are written directly.
            JsonUtils.writeStringFieldIfPresent(escapeGenerator, "manufacturer", metadata.manufacturer);
            JsonUtils.writeStringFieldIfPresent(escapeGenerator, "model", metadata.model);
            // deviceTypeId and the two bucket strings are written unconditionally; if a Builder
            // never set them they are null here, and Jackson writes a JSON null for a null string
            // value.
            escapeGenerator.writeStringField("deviceTypeId", metadata.deviceTypeId);
            escapeGenerator.writeStringField("displayWidthBucket", metadata.displayWidthBucket);
            escapeGenerator.writeStringField("displayDensityBucket", metadata.displayDensityBucket);
            // Float and int fields are written as JSON numbers; a value never set on the Builder
            // appears as 0.
            escapeGenerator.writeNumberField("displayWidthInches", metadata.displayWidthInches);
            escapeGenerator.writeNumberField("displayWidthPixels", metadata.displayWidthPixels);
            escapeGenerator.writeNumberField("displayDensityX", metadata.displayDensityX);
            escapeGenerator.writeNumberField("displayHeightInches", metadata.displayHeightInches);
            escapeGenerator.writeNumberField("displayHeightPixels", metadata.displayHeightPixels);
            escapeGenerator.writeNumberField("displayDensityY", metadata.displayDensityY);
            JsonUtils.writeStringFieldIfPresent(escapeGenerator, "simCountryIso", metadata.simCountryIso);
            JsonUtils.writeStringFieldIfPresent(escapeGenerator, "simOperator", metadata.simOperator);
            JsonUtils.writeStringFieldIfPresent(escapeGenerator, "simOperatorName", metadata.simOperatorName);
            escapeGenerator.writeEndObject();

            escapeGenerator.writeObjectFieldStart("software");
            // Required field, written even if the Builder left it null, in which case it becomes a
            // JSON null.
            escapeGenerator.writeStringField("topLevelClient", software.topLevelClient);
            escapeGenerator.writeNumberField("apiLevel", software.apiLevel);
            JsonUtils.writeStringFieldIfPresent(escapeGenerator, "osVersion", software.osVersion);
            JsonUtils.writeStringFieldIfPresent(escapeGenerator, "osFlavor", software.osFlavor);
            escapeGenerator.writeNumberField("softwareVersion", software.softwareVersion);
            escapeGenerator.writeEndObject();

            escapeGenerator.writeObjectFieldStart("hardware");
            JsonUtils.writeStringFieldIfPresent(escapeGenerator, "chipset", hardware.chipset);
            escapeGenerator.writeBooleanField("bluetooth", hardware.bluetooth);
            escapeGenerator.writeBooleanField("bluetooth_le", hardware.bluetooth_le);
            escapeGenerator.writeBooleanField("location", hardware.location);
            // The JSON key uses a dot where the Java field uses an underscore, so the wire name
            // and the field name must be kept in step by hand when either changes.
            escapeGenerator.writeBooleanField("location.gps", hardware.location_gps);
            escapeGenerator.writeBooleanField("location.network", hardware.location_network);
            escapeGenerator.writeBooleanField("telephony", hardware.telephony);
            escapeGenerator.writeBooleanField("telephony.cdma", hardware.telephony_cdma);
            escapeGenerator.writeBooleanField("telephony.gsm", hardware.telephony_gsm);
            escapeGenerator.writeBooleanField("wifi", hardware.wifi);
            escapeGenerator.writeEndObject();

            // Closes the inner root object opened before metadata.
            escapeGenerator.writeEndObject();
            // Closing flushes the generator's buffered output into escapeBuffer; reading the
            // buffer before this step could give incomplete JSON.
            escapeGenerator.close();
            // Decodes with the same UTF-8 encoding the inner generator wrote, so non-ASCII text
            // such as an operator name survives unchanged.
            final String escapedString = new String(escapeBuffer.toByteArray(), "UTF-8");
            // Closing a ByteArrayOutputStream has no effect; the bytes already live in
            // escapedString.
            escapeBuffer.close();

            // The outer object goes to the caller's generator, which this method neither flushes
            // nor closes; the caller owns it.
            generator.writeStartObject();
            // Written as a string, so the outer generator escapes every quote and backslash of the
            // inner document.
            generator.writeStringField("capabilities", escapedString);
            generator.writeStringField("schema", capabilities.schemaUrl);
            // Example: appVersion 12345678 gives client_version "android.12345678".
            generator.writeStringField("client_version", "android." + Integer.toString(capabilities.appVersion));
            // This method always sends testCall as false.
            generator.writeBooleanField("testCall", false);
            generator.writeEndObject();
        }
    }

    /**
     * Contains a collection of static properties of the host device
     */
    public static class Metadata implements Serializable {

        /**
         * The manufacturer of the host Android device
         * @see {@link android.os.Build#MANUFACTURER}
         */
        @Nonnull
        public final Optional<String> manufacturer;

        /**
         * The model
         * @see {@link android.os.Build#MODEL}
         */
        @Nonnull
        public final Optional<String> model;

        /**
         * The Android device_type_id
         */
        @Nonnull
        public final String deviceTypeId;

        /**
         * Human readable display width bucket
         */
        @Nonnull
        public final String displayWidthBucket;

        /**
         * Human readable display density bucket (Example: XHDPI)
         */
        @Nonnull
        public final String displayDensityBucket;

        /**
         * The display width units in inches
         * @see DisplayMetrics
         */
        public final float displayWidthInches;

        /**
         * The display width units in px
         * @see DisplayMetrics
         */
        public final int displayWidthPixels;

        /**
         * The DisplayMetrics.xdpi field specifies the exact physical pixels per inch of the screen in the X dimension
         * @see DisplayMetrics
         */
        public final float displayDensityX;

        /**
         * The display height units in inches
         * @see DisplayMetrics
         */
        public final float displayHeightInches;

        /**
         * The display height units in px
         * @see DisplayMetrics
         */
        public final int displayHeightPixels;

        /**
         * The DisplayMetrics. ydpi field specifies the exact physical pixels per inch of the screen in the Y dimension.
         * @see DisplayMetrics
         */
        public final float displayDensityY;

        /**
         * The ISO country code of this SIM
         * @see {@link TelephonyManager#getSimCountryIso()}
         */
        @Nonnull
        public final Optional<String> simCountryIso;

        /**
         * The MCC and MNC for this SIM
         * @see {@link TelephonyManager#getSimOperator()}
         */
        @Nonnull
        public final Optional<String> simOperator;

        /**
         * The operator name for this SIM
         * @see {@link TelephonyManager#getSimOperatorName()}
         */
        @Nonnull
        public final Optional<String> simOperatorName;

        /**
         * Objects.equal boxes the float fields and compares them with Float.equals, which compares
         * bit patterns: two NaN widths count as equal, while 0.0f and -0.0f do not. Optional
         * fields compare by content, so two absent values are equal.
         */
        @Override
        public boolean equals(final Object obj) {
            if (this == obj) {
                return true;
            } else if (!(obj instanceof Metadata)) {
                return false;
            }

            final Metadata that = (Metadata) obj;

            return Objects.equal(this.manufacturer, that.manufacturer)
                    && Objects.equal(this.model, that.model)
                    && Objects.equal(this.deviceTypeId, that.deviceTypeId)
                    && Objects.equal(this.displayWidthBucket, that.displayWidthBucket)
                    && Objects.equal(this.displayDensityBucket, that.displayDensityBucket)
                    && Objects.equal(this.displayWidthInches, that.displayWidthInches)
                    && Objects.equal(this.displayWidthPixels, that.displayWidthPixels)
                    && Objects.equal(this.displayDensityX, that.displayDensityX)
                    && Objects.equal(this.displayHeightInches, that.displayHeightInches)
                    && Objects.equal(this.displayHeightPixels, that.displayHeightPixels)
                    && Objects.equal(this.displayDensityY, that.displayDensityY)
                    && Objects.equal(this.simCountryIso, that.simCountryIso)
                    && Objects.equal(this.simOperator, that.simOperator)
                    && Objects.equal(this.simOperatorName, that.simOperatorName);
        }

        @Override
        public int hashCode() {
            // Hashes the same fourteen fields that equals compares, so equal instances share a
            // hash code.
            return Objects.hashCode(
                    this.manufacturer,
                    this.model,
                    this.deviceTypeId,
                    this.displayWidthBucket,
                    this.displayDensityBucket,
                    this.displayWidthInches,
                    this.displayWidthPixels,
                    this.displayDensityX,
                    this.displayHeightInches,
                    this.displayHeightPixels,
                    this.displayDensityY,
                    this.simCountryIso,
                    this.simOperator,
                    this.simOperatorName);
        }

        /**
         * @param builder Builder
         */
        private Metadata(final Builder builder) {
            // Copies each builder field as it stands and validates nothing, so a required string
            // that was never set stays null here.
            this.manufacturer = builder.manufacturer;
            this.model = builder.model;
            this.deviceTypeId = builder.deviceTypeId;
            this.displayWidthBucket = builder.displayWidthBucket;
            this.displayDensityBucket = builder.displayDensityBucket;

            this.displayWidthInches = builder.displayWidthInches;
            this.displayWidthPixels = builder.displayWidthPixels;
            this.displayDensityX = builder.displayDensityX;
            this.displayHeightInches = builder.displayHeightInches;
            this.displayHeightPixels = builder.displayHeightPixels;
            this.displayDensityY = builder.displayDensityY;

            this.simCountryIso = builder.simCountryIso;
            this.simOperator = builder.simOperator;
            this.simOperatorName = builder.simOperatorName;
        }

        /**
         * Return new builder
         */
        public static Builder newBuilder() {
            // The Builder constructor is private, so this method is the only way to get one; each
            // call returns a fresh Builder.
            return new Builder();
        }

        /**
         * Each setter returns the builder itself so calls can be chained; unset optional strings
         * start absent and unset numbers start at 0.
         */
        public static class Builder {

            /**
             * Starting absent means a builder whose setter is never called still yields a non-null
             * Optional.
             */
            private Optional<String> manufacturer = Optional.absent();
            private Optional<String> model = Optional.absent();
            private String deviceTypeId;
            private String displayWidthBucket;
            private String displayDensityBucket;

            private float displayWidthInches;
            private int displayWidthPixels;
            private float displayDensityX;
            private float displayHeightInches;
            private int displayHeightPixels;
            private float displayDensityY;

            private Optional<String> simCountryIso = Optional.absent();
            private Optional<String> simOperator = Optional.absent();
            private Optional<String> simOperatorName = Optional.absent();

            private Builder() {}

            public Builder manufacturer(@Nullable final String manufacturer) {
                // emptyToNull then fromNullable maps both null and "" to absent, so a present
                // value is never empty; for example manufacturer("") leaves manufacturer absent,
                // while manufacturer("X") stores Optional.of("X").
                this.manufacturer = Optional.fromNullable(Strings.emptyToNull(manufacturer));
                return this;
            }

            public Builder model(@Nullable final String model) {
                this.model = Optional.fromNullable(Strings.emptyToNull(model));
                return this;
            }

            public Builder deviceTypeId(@Nonnull final String deviceTypeId) {
                // Null is rejected at set time with a NullPointerException naming the field; an
                // empty string is accepted and kept as is.
                this.deviceTypeId = Preconditions.checkNotNull(deviceTypeId, "deviceTypeId");
                return this;
            }

            public Builder displayWidthBucket(@Nonnull final String displayWidthBucket) {
                this.displayWidthBucket = Preconditions.checkNotNull(displayWidthBucket, "displayWidthBucket");
                return this;
            }

            public Builder displayDensityBucket(@Nonnull final String displayDensityBucket) {
                this.displayDensityBucket = Preconditions.checkNotNull(displayDensityBucket, "displayDensityBucket");
                return this;
            }

            /**
             * Stored without any range check, and sent to the JSON as given.
             */
            public Builder displayWidthInches(final float displayWidthInches) {
                this.displayWidthInches = displayWidthInches;
                return this;
            }

            public Builder displayWidthPixels(final int displayWidthPixels) {
                this.displayWidthPixels = displayWidthPixels;
                return this;
            }

            public Builder displayDensityX(final float displayDensityX) {
                this.displayDensityX = displayDensityX;
                return this;
            }

            public Builder displayHeightInches(final float displayHeightInches) {
                this.displayHeightInches = displayHeightInches;
                return this;
            }

            public Builder displayHeightPixels(final int displayHeightPixels) {
                this.displayHeightPixels = displayHeightPixels;
                return this;
            }

            public Builder displayDensityY(final float displayDensityY) {
                this.displayDensityY = displayDensityY;
                return this;
            }

            public Builder simCountryIso(@Nullable final String simCountryIso) {
                // Same null-or-empty to absent mapping as manufacturer.
                this.simCountryIso = Optional.fromNullable(Strings.emptyToNull(simCountryIso));
                return this;
            }

            public Builder simOperator(@Nullable final String simOperator) {
                this.simOperator = Optional.fromNullable(Strings.emptyToNull(simOperator));
                return this;
            }

            public Builder simOperatorName(@Nullable final String simOperatorName) {
                this.simOperatorName = Optional.fromNullable(Strings.emptyToNull(simOperatorName));
                return this;
            }


            /**
             * Can be called any number of times; each call copies the current values into a new
             * Metadata, so later setter calls do not change an instance already built.
             */
            public Metadata build() {
                return new Metadata(this);
            }
        }
    }

    /**
     * Contains a collection of static properties of the software that controls the host device
     */
    public static class Software implements Serializable {

        /**
         * The AV application name, example: "com.amazon.avod"
         */
        @Nonnull
        public final String topLevelClient;

        /**
         * The Android API level (Example: 16)
         * @see {@link Build.VERSION#SDK_INT}
         */
        public final int apiLevel;

        /**
         * The Android OS Version (Example: 4.1.2)
         * @see {@link android.os.Build.VERSION#RELEASE}
         */
        @Nonnull
        public final Optional<String> osVersion;

        /**
         * The flavor of OS build (Example: user/release-keys)
         * @see {@link android.os.Build#TAGS}
         */
        @Nonnull
        public final Optional<String> osFlavor;

        /**
         * Software version number
         */
        public final int softwareVersion;

        /**
         * Compares all five fields; the int fields box to Integer, so Objects.equal reduces to
         * plain numeric equality for them.
         */
        @Override
        public boolean equals(final Object obj) {
            if (this == obj) {
                return true;
            } else if (!(obj instanceof Software)) {
                return false;
            }

            final Software that = (Software) obj;

            return Objects.equal(this.topLevelClient, that.topLevelClient)
                    && Objects.equal(this.apiLevel, that.apiLevel)
                    && Objects.equal(this.osVersion, that.osVersion)
                    && Objects.equal(this.osFlavor, that.osFlavor)
                    && Objects.equal(this.softwareVersion, that.softwareVersion);
        }

        @Override
        public int hashCode() {
            // Hashes the same five fields equals compares.
            return Objects.hashCode(
                    this.topLevelClient,
                    this.apiLevel,
                    this.osVersion,
                    this.osFlavor,
                    this.softwareVersion);
        }

        /**
         * @param builder Builder
         */
        private Software(final Builder builder) {
            // Copies the builder's values without checks, so topLevelClient is null if the builder
            // never set it.
            this.topLevelClient = builder.topLevelClient;
            this.apiLevel = builder.apiLevel;
            this.osVersion = builder.osVersion;
            this.osFlavor = builder.osFlavor;
            this.softwareVersion = builder.softwareVersion;
        }

        /**
         * Return new builder
         */
        public static Builder newBuilder() {
            return new Builder();
        }

        /**
         * Follows the same pattern as Metadata.Builder: apiLevel and softwareVersion default to 0
         * and the optional strings default to absent.
         */
        public static class Builder {

            private String topLevelClient;
            private int apiLevel;
            private Optional<String> osVersion = Optional.absent();
            private Optional<String> osFlavor = Optional.absent();
            private int softwareVersion;

            private Builder() {}

            public Builder topLevelClient(@Nonnull final String topLevelClient) {
                // Null is rejected when set; the result is used as a required field by the request
                // generator.
                this.topLevelClient = Preconditions.checkNotNull(topLevelClient, "topLevelClient");
                return this;
            }

            public Builder apiLevel(final int apiLevel) {
                this.apiLevel = apiLevel;
                return this;
            }

            public Builder osVersion(@Nullable final String osVersion) {
                // Null or "" becomes absent, so a present osVersion is never empty.
                this.osVersion = Optional.fromNullable(Strings.emptyToNull(osVersion));
                return this;
            }

            public Builder osFlavor(@Nullable final String osFlavor) {
                this.osFlavor = Optional.fromNullable(Strings.emptyToNull(osFlavor));
                return this;
            }

            public Builder softwareVersion(@Nonnegative final int softwareVersion) {
                this.softwareVersion = softwareVersion;
                return this;
            }

            /**
             * Each call makes a new Software from the builder's current values.
             */
            public Software build() {
                return new Software(this);
            }
        }
    }

    /**
     * Contains a collection of static properties of the hardware of the host device
     */
    public static class Hardware implements Serializable {


        /**
         * CPU chipset manufacturer and model (Example: Snapdragon 800)
         */
        public final Optional<String> chipset;

        /**
         * Bluetooth
         */
        public final boolean bluetooth;

        /**
         * LE Bluetooth
         */
        public final boolean bluetooth_le;

        /**
         * GPS (Using broad definition of location, actual implementation may have more than just gps)
         */
        public final boolean location;

        /**
         * Standalone GPS
         */
        public final boolean location_gps;

        /**
         * Network location (triangulation )
         */
        public final boolean location_network;

        /**
         * Telephony (Both CDMA or GSM)
         */
        public final boolean telephony;

        /**
         * "Type of service" for telephony CDMA
         */
        public final boolean telephony_cdma;

        /**
         * "Type of service" for telephony GSM
         */
        public final boolean telephony_gsm;

        /**
         * General Wifi
         */
        public final boolean wifi;


        /**
         * Two Hardware values are equal when chipset matches by content and every capability flag
         * matches.
         */
        @Override
        public boolean equals(final Object obj) {
            if (this == obj) {
                return true;
            } else if (!(obj instanceof Hardware)) {
                return false;
            }

            final Hardware that = (Hardware) obj;

            return Objects.equal(this.chipset, that.chipset)
                    && Objects.equal(this.bluetooth, that.bluetooth)
                    && Objects.equal(this.bluetooth_le, that.bluetooth_le)
                    && Objects.equal(this.bluetooth, that.bluetooth)
                    && Objects.equal(this.location, that.location)
                    && Objects.equal(this.location_gps, that.location_gps)
                    && Objects.equal(this.location_network, that.location_network)
                    && Objects.equal(this.telephony, that.telephony)
                    && Objects.equal(this.telephony_cdma, that.telephony_cdma)
                    && Objects.equal(this.telephony_gsm, that.telephony_gsm)
                    && Objects.equal(this.wifi, that.wifi);
        }

        @Override
        public int hashCode() {
            // Covers the same fields as equals with chipset last; only the set of fields matters
            // for matching equals, not their order.
            return Objects.hashCode(
                    this.bluetooth,
                    this.bluetooth_le,
                    this.location,
                    this.location_gps,
                    this.location_network,
                    this.telephony,
                    this.telephony_cdma,
                    this.telephony_gsm,
                    this.wifi,
                    this.chipset);
        }

        /**
         * @param builder Builder
         */
        private Hardware(final Builder builder) {
            // Copies the builder's values as they stand.
            this.chipset = builder.chipset;
            this.bluetooth = builder.bluetooth;
            this.bluetooth_le = builder.bluetooth_le;
            this.location = builder.location;
            this.location_gps = builder.location_gps;
            this.location_network = builder.location_network;
            this.telephony = builder.telephony;
            this.telephony_cdma = builder.telephony_cdma;
            this.telephony_gsm = builder.telephony_gsm;
            this.wifi = builder.wifi;
        }

        /**
         * Return new builder
         */
        public static Builder newBuilder() {
            // The Builder constructor is private, so this is the only way to get a Builder.
            return new Builder();
        }

        /**
         * Every flag starts false, so a capability that is never set is reported as false in the
         * JSON.
         */
        public static class Builder {

            /**
             * CPU chipset manufacturer and model (Example: Snapdragon 800)
             */
            private Optional<String> chipset = Optional.absent();

            /**
             * Bluetooth
             */
            private boolean bluetooth;

            /**
             * LE Bluetooth
             */
            private boolean bluetooth_le;

            /**
             * GPS
             */
            private boolean location;

            /**
             * Standalone GPS
             */
            private boolean location_gps;

            /**
             * Network location (triangulation )
             */
            private boolean location_network;

            /**
             * Telephony (Both CDMA or GSM)
             */
            private boolean telephony;

            /**
             * "Type of service" for telephony CDMA
             */
            private boolean telephony_cdma;

            /**
             * "Type of service" for telephony GSM
             */
            private boolean telephony_gsm;

            /**
             * General Wifi
             */
            private boolean wifi;

            private Builder() {}

            public Builder chipset(@Nullable final String chipset) {
                // Null or "" becomes absent, so a present chipset is never empty.
                this.chipset = Optional.fromNullable(Strings.emptyToNull(chipset));
                return this;
            }

            public Builder bluetooth(final boolean bluetooth) {
                this.bluetooth = bluetooth;
                return this;
            }

            public Builder bluetooth_le(final boolean bluetooth_le) {
                this.bluetooth_le = bluetooth_le;
                return this;
            }

            public Builder location(final boolean location) {
                this.location = location;
                return this;
            }

            public Builder location_gps(final boolean location_gps) {
                this.location_gps = location_gps;
                return this;
            }

            public Builder location_network(final boolean location_network) {
                this.location_network = location_network;
                return this;
            }

            public Builder telephony(final boolean telephony) {
                this.telephony = telephony;
                return this;
            }

            public Builder telephony_cdma(final boolean telephony_cdma) {
                this.telephony_cdma = telephony_cdma;
                return this;
            }

            public Builder telephony_gsm(final boolean telephony_gsm) {
                this.telephony_gsm = telephony_gsm;
                return this;
            }

            public Builder wifi(final boolean wifi) {
                this.wifi = wifi;
                return this;
            }

            /**
             * Each call makes a new Hardware from the builder's current values.
             */
            public Hardware build() {
                return new Hardware(this);
            }
        }
    }
}
