package com.amazon.avod.config.internal;

import com.amazon.avod.config.TerritoryConfig;
import com.amazon.avod.identity.AffinityUrl;
import com.amazon.avod.json.JacksonCache;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.SimpleCounterMetric;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.json.JacksonJsonParser;
import com.amazon.avod.util.json.JacksonJsonStreamParser;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.google.common.base.Function;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.AbstractMap.SimpleEntry;
import java.util.Map;
import java.util.Map.Entry;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import static com.amazon.avod.util.json.JsonParsingUtils.skipIfNestedObject;
import static com.amazon.avod.util.json.JsonValidator.checkEqual;
import static com.amazon.avod.util.json.JsonValidator.isInsideArray;
import static com.amazon.avod.util.json.JsonValidator.isInsideObject;
import static com.fasterxml.jackson.core.JsonToken.START_ARRAY;
import static com.fasterxml.jackson.core.JsonToken.START_OBJECT;

/**
 * Represents the parsed app startup configuration response.
 */
public class AppStartupConfigResponse implements Serializable {
    private static final String DEFAULT_PROTOCOL = "https://";
    private static final String ATV_EXT_URL_PREFIX = "atv-ext";
    private static final String ATV_EXT_URL_SUFFIX = ".amazon.com";
    private static final String PERIOD_DELIMITER = ".";
    private static final String SEPARATOR = "-";
    private static final String EU_URL_FLAG = "eu";
    private static final String FE_URL_FLAG = "fe";

    private static final ImmutableMap<String, String> EMPTY_MAP = ImmutableMap.of();
    
    /**
     * The builder's maps are copied, so later changes to the builder do not affect this instance.
     * After checkAndTransform, currentCountry, baseDomainSuffix and affinityUrl are always
     * non-null, because checkUrl given a non-null string either returns a URL or throws.
     */
    AppStartupConfigResponse(@Nonnull final Builder builder) {
        customerConfig = ImmutableMap.copyOf(builder.customerConfig);
        territoryConfig = ImmutableMap.copyOf(builder.territoryConfig);
        deviceConfig = Preconditions.checkNotNull(builder.deviceConfig, "builder.deviceConfig");
        testGroupsConfig = Preconditions.checkNotNull(builder.testGroupsConfig, "builder.testGroupsConfig");
        currentCountry = Preconditions.checkNotNull(builder.currentCountry, "builder.currentCountry");
        baseDomainSuffix = Preconditions.checkNotNull(builder.baseDomainSuffix, "builder.baseDomainSuffix");
        affinityUrl = Preconditions.checkNotNull(builder.affinityUrl, "builder.affinityUrl");
        videoCountryOfRecord = builder.videoCountryOfRecord;
        videoCountryOfRecordPivot = builder.videoCountryOfRecordPivot;
        avMarketplace = builder.avMarketplace;
        homeRegion = builder.homeRegion;
        hasPrimeVideoBenefit = builder.hasPrimeVideoBenefit;
    }

    /**
     * The flattened values from the `customerConfig` response portion
     */
    @Nonnull public final ImmutableMap<String, String> customerConfig;
    /**
     * The flattened values from the `territoryConfig` response portion
     */
    @Nonnull public final ImmutableMap<String, String> territoryConfig;
    /**
     * The key/value pairs from the `deviceConfig.additionalConfig` response portion
     */
    @Nonnull public final ImmutableMap<String, String> deviceConfig;
    /**
     * The values from the `testGroups` response portion
     */
    @Nonnull final ImmutableSet<String> testGroupsConfig;

    /**
     * The current country, taken from the customerConfig currentTerritory value
     */
    @Nonnull public final String currentCountry;
    /**
     * The base domain, taken from the customerConfig baseUrl value
     */
    @Nonnull public final String baseDomainSuffix;

    /**
     * The affinity URL built from the base domain.
     */
    @Nonnull public final URL affinityUrl;

    /**
     * The videoCountryOfRecord
     */
    @Nullable public final String videoCountryOfRecord;

    /**
     * The videoCountryOfRecordPivot
     */
    @Nullable public final String videoCountryOfRecordPivot;

    /**
     * The AV Marketplace
     */
    @Nullable public final String avMarketplace;
        
    /**
     * The home region
     */
    @Nullable public final String homeRegion;

    /**
     * Whether the customer has the prime video benefit
     */
    public final boolean hasPrimeVideoBenefit;

    /**
     * Maps empty String values to null.
     */
    private static class EmptyToNullFunction implements Function<String,String> {
        @Override
        @Nullable
        public String apply(@Nullable final String input) {
            // An empty string becomes null. Other strings, and null, come back unchanged.
            return Strings.emptyToNull(input);
        }
    }

    /**
     * Parser for the "values" list of key/value entries in the app_startup_config data. Entries
     * which fail to parse with a {@link JsonContractException} are dropped.
     */
    static class KeyValueEntryParser implements JacksonJsonStreamParser<ImmutableMap<String,String>> {
        private final EntryParser mEntryParser = new EntryParser();

        @Override
        @Nonnull
        public ImmutableMap<String, String> parse(@Nonnull final JsonParser parser)
                throws IOException, JsonContractException {
            // Precondition: the parser must already sit on the object's START_OBJECT. The loop
            // stops on its matching END_OBJECT.
            checkEqual(START_OBJECT, parser.getCurrentToken(), parser);

            final ImmutableMap.Builder<String,String> mapBuilder = ImmutableMap.builder();
            JsonToken token = parser.nextToken();
            while (isInsideObject(token)) {
                switch (token) {
                    case FIELD_NAME:
                        final String fieldName = parser.getCurrentName();
                        // After this call the current token is the value. skipChildren jumps to
                        // the matching end of an object or array and does nothing for a scalar.
                        parser.nextToken(); // Consume FIELD_NAME token
                        if ("values".equals(fieldName)) {
                            parseMapValues(parser, mapBuilder);
                        } else {
                            // ignore this part of the json where key is not "values"
                            parser.skipChildren();
                        }
                        break;
                    default:
                        // Skip anything that's not a field name
                }

                // Go to the next token
                token = parser.nextToken();
            }

            return mapBuilder.build();
        }

        private void parseMapValues(@Nonnull final JsonParser parser, @Nonnull ImmutableMap.Builder<String,String> mapBuilder)
                throws IOException, JsonContractException {
            checkEqual(START_ARRAY, parser.getCurrentToken(), parser);
            JsonToken token = parser.nextToken();
            while (isInsideArray(token)) {
                try {
                    // EntryParser reads the whole entry object before checking for key and value.
                    // A dropped entry therefore still leaves the parser on that entry's
                    // END_OBJECT, and the next nextToken lands on the following element. Two
                    // entries with the same key make mapBuilder.build() throw
                    // IllegalArgumentException, because Guava's ImmutableMap rejects duplicate
                    // keys.
                    mapBuilder.put(mEntryParser.parse(parser));
                } catch (final JsonContractException e) {
                    // Drop the malformed entry rather than failing the whole configuration.
                    DLog.exceptionf(e, "Encountered JsonContractException parsing list entry for additionalConfig; will drop from the list");
                }

                token = parser.nextToken();
            }
        }

        /**
         * Parses a single pair of additionalConfig values (a 'key' and 'value' subfield).
         */
        private static class EntryParser implements JacksonJsonParser<Entry<String, String>> {
            @Override
            @Nonnull
            public Entry<String, String> parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
                return new SimpleEntry<String, String>(node.get("key").asText(), node.get("value").asText());
            }

            @Override
            @Nonnull
            public Entry<String, String> parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
                checkEqual(START_OBJECT, parser.getCurrentToken(), parser);

                String key = null;
                String value = null;
                JsonToken token = parser.nextToken();
                while (isInsideObject(token)) {
                    switch (token) {
                        case FIELD_NAME:
                            // This is one of "key" or "value", intern it
                            final String fieldName = parser.getCurrentName().intern();
                            if ("key".equals(fieldName)) {
                                parser.nextToken(); // Advances to the value
                                key = parser.getText();
                            } else if ("value".equals(fieldName)) {
                                parser.nextToken(); // Advances to the value
                                value = parser.getText();
                            } else {
                                skipIfNestedObject(token, parser);
                            }
                        // The FIELD_NAME case has no break and falls through to here. Since this
                        // case only breaks, the fall-through adds nothing.
                        default:
                            // skip non field name tokens
                            break;
                    }
                    // Go to the next token
                    token = parser.nextToken();
                }
                // These checks throw JsonContractException when "key" or "value" is absent, and
                // the caller then drops the entry.
                JsonParsingUtils.checkNotNull(key, this, "key");
                JsonParsingUtils.checkNotNull(value, this, String.format("value for key %s", key));
                return new SimpleEntry<String, String>(key, value);
            }
        }
    }

    /**
     * Parses a JsonObject into a flat String-to-String map. Array values become "field_item" keys
     * mapped to "true", and nested objects are flattened in as "field_subfield" keys.
     */
    private static class SimpleMapParser implements JacksonJsonStreamParser<ImmutableMap<String,String>> {
        private final Function<String,String> mValueTransform;

        /**
         * Create a SimpleMapParser for cases where the values of the map may contain values which
         * can be transformed to a different value by applying a {@link Function}
         * @param valueTransform a {@link Function} which will translate any non-{@code null}
         * String value in a field into another String value (or null)
         */
        public SimpleMapParser(@Nonnull final Function<String,String> valueTransform) {
            mValueTransform = Preconditions.checkNotNull(valueTransform, "valueTransform");
        }

        @Override
        @Nonnull
        public ImmutableMap<String, String> parse(@Nonnull final JsonParser parser)
            throws IOException, JsonContractException {
            checkEqual(START_OBJECT, parser.getCurrentToken(), parser);

            /*
             * Top-level values and array entries are collected first; values of flattened nested
             * objects are only added where no top-level entry with the same key exists.
             */
            final ImmutableMap.Builder<String,String> topLevelFields = ImmutableMap.builder();
            final ImmutableMap.Builder<String,ImmutableMap<String,String>> nestedObjects = ImmutableMap.builder();

            // Each pass reads one field name and its whole value, so the next nextToken is either
            // a field name or the object's END_OBJECT.
            TOP_LEVEL_FIELDS_LOOP: while(true) {
                JsonToken fieldNameToken = parser.nextToken();
                if (!isInsideObject(fieldNameToken)) {
                    break TOP_LEVEL_FIELDS_LOOP;
                }

                switch (fieldNameToken) {
                    case FIELD_NAME:
                        // Intern the field name, as the same names recur across many parsed objects.
                        final String fieldName = parser.getCurrentName().intern();

                        // Go to the value token
                        final JsonToken valueToken = parser.nextToken();
                        switch (valueToken) {
                            case START_OBJECT: // we have a nested sub-object here
                                // The recursive call starts on the nested START_OBJECT, as its
                                // checkEqual requires. It returns an already flattened map, so
                                // deeper levels chain their names, e.g. {"a":{"b":{"c":"x"}}}
                                // gives "a_b_c"="x".
                                nestedObjects.put(fieldName, parse(parser));
                                break;
                            case START_ARRAY: // Join the array of names as key names (with "_" in between)
                                String arrayFieldName = null;
                                do {
                                    // nextTextValue returns null at END_ARRAY, which ends the loop
                                    // with the parser positioned on the array's closing token.
                                    arrayFieldName = parser.nextTextValue();
                                    if (arrayFieldName != null) {
                                        // Each string element becomes its own "true" flag, e.g.
                                        // "features":["a","b"] gives "features_a"="true" and
                                        // "features_b"="true". A flag key that equals a plain
                                        // top-level field name is a duplicate, and
                                        // topLevelFields.build() throws.
                                        topLevelFields.put(fieldName + "_" + arrayFieldName, "true");
                                    }
                                } while (arrayFieldName != null);
                                break;
                            default:
                                // Strings, numbers and booleans all arrive as their text form.
                                // A JSON null, or with EmptyToNullFunction an empty string,
                                // produces null and is dropped.
                                final String value = valueToken == JsonToken.VALUE_NULL ? null : mValueTransform.apply(parser.getText());
                                if (value != null) {
                                    topLevelFields.put(fieldName, value);
                                } else {
                                    // The value itself has already been consumed by getText, so
                                    // skipping needs no further parser movement.
                                    DLog.warnf("Skipping over null value for key %s", fieldName);
                                }
                                break;
                        }
                        break;
                    default:
                        break; // ignore anything that's not a field name
                }
            }

            /*
             * Calculate the total result map and return it, with nested objects flattened in
             */
            final ImmutableMap.Builder<String,String> resultMap = ImmutableMap.builder();
            final ImmutableMap<String,String> firstPartResult = topLevelFields.build();
            resultMap.putAll(firstPartResult);

            // Next flatten the nested objects right in like the comment at the top describes.
            for (final Map.Entry<String, ImmutableMap<String, String>> entry : nestedObjects.build().entrySet()) {
                for (final Map.Entry<String, String> subEntry : entry.getValue().entrySet()) {
                    final String topKey = entry.getKey() + "_" + subEntry.getKey();
                    // Only collisions with top-level entries are filtered here. Two nested objects
                    // that flatten to the same key both reach resultMap, e.g. "a":{"b_c":..} and
                    // "a_b":{"c":..} both give "a_b_c", and build() then throws.
                    if (!firstPartResult.containsKey(topKey)) {
                        resultMap.put(topKey, subEntry.getValue());
                    }
                }
            }
            return resultMap.build();
        }
    }

    /**
     * This parser will parse the respective portions of the response into a map which is stored
     * such that subscribers can use it directly
     */
    private static class DeviceConfigParser implements JacksonJsonStreamParser<ImmutableMap<String,String>> {
        private final KeyValueEntryParser mMapParser = new KeyValueEntryParser();

        @Override
        @Nonnull
        public ImmutableMap<String, String> parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            checkEqual(START_OBJECT, parser.getCurrentToken(), parser);
            JsonToken token = parser.nextToken();
            ImmutableMap<String,String> map = null;
            while (isInsideObject(token)) {
                switch (token) {
                    case FIELD_NAME:
                        final String fieldName = parser.getCurrentName();
                        parser.nextToken(); // Consume FIELD_NAME token
                        if ("additionalConfig".equals(fieldName)) {
                            map = mMapParser.parse(parser);
                        } else {
                            // Skip over the STUFF
                            parser.skipChildren();
                        }
                        break;
                    default:
                        // Skip anything that's not a field name
                        break;
                }

                // Go to the next token
                token = parser.nextToken();
            }

            // A missing "additionalConfig" yields an empty map. If the field appears twice, the
            // last occurrence wins.
            return MoreObjects.firstNonNull(map, AppStartupConfigResponse.EMPTY_MAP);
        }
    }

    /**
     * Builder utility to facilitate parsing and validation of config fields when they're combined.
     */
    static class Builder {
        final Map<String, String> customerConfig = Maps.newHashMap();
        final Map<String, String> territoryConfig = Maps.newHashMap();
        /**
         * These defaults stand when "deviceConfig" or "testGroups" is absent from the response.
         */
        ImmutableMap<String, String> deviceConfig = ImmutableMap.of();
        ImmutableSet<String> testGroupsConfig = ImmutableSet.of();

        String currentCountry;
        String baseDomainSuffix;

        URL affinityUrl;

        String videoCountryOfRecord;
        String videoCountryOfRecordPivot;
        String avMarketplace;
        String homeRegion;

        boolean hasPrimeVideoBenefit;

        @Nonnull
        public AppStartupConfigResponse build() throws JsonContractException {
            checkAndTransform();
            return new AppStartupConfigResponse(this);
        }

        private void checkAndTransform() throws JsonContractException {
            currentCountry = getOrReport("currentTerritory", customerConfig);
            if (currentCountry == null) {
                // Use a placeholder so the response can still be built with a non-null country.
                currentCountry = "MISSING";
            }

            // These results are discarded; the calls only report a metric when a locale field is
            // missing.
            getOrReport("locale_preferredLanguage", customerConfig);
            getOrReport("locale_uxLocale", customerConfig);
            
            videoCountryOfRecord = getOrReport("videoCountryOfRecord", customerConfig);
            videoCountryOfRecordPivot = getOrReport("videoCountryOfRecordPivot", customerConfig);
            
            // These fields are not mandatory in the response
            homeRegion = customerConfig.get("homeRegion");
            avMarketplace = territoryConfig.get("avMarketplace");

            // This key comes from flattening nested customerBenefits and rawBenefits objects.
            // Boolean.valueOf is true only for "true" in any letter case. An absent value leaves
            // the field false.
            final String primeVideoBenefit = customerConfig.get("customerBenefits_rawBenefits_FREE_TRIDENT_VOD");
            if (primeVideoBenefit != null) {
                hasPrimeVideoBenefit = Boolean.valueOf(primeVideoBenefit);
            }

            // This step writes "affinityUrl", "edgeCacheCompliantUrl", "fallbackUrl" and possibly
            // "baseUrl" into customerConfig, replacing any values of those keys that came from the
            // response. It must run before the constructor copies customerConfig.
            checkAndTransformAffinityUrl();

            try {
                // An absent value makes checkUrl return null without throwing, so the key is left
                // alone. Only a malformed value is reported and removed.
                checkUrl(territoryConfig.get("defaultVideoWebsite"), "defaultVideoWebsite");
            } catch (final JsonContractException e) {
                // Remove the invalid defaultVideoWebsite value
                territoryConfig.remove("defaultVideoWebsite");
            }
            try {
                checkUrl(territoryConfig.get("primeSignupBaseUrl"), "primeSignupBaseUrl");
            } catch (final JsonContractException e) {
                // Remove the invalid primeSignupBaseUrl value
                territoryConfig.remove("primeSignupBaseUrl");
            }
        }

        private void checkAndTransformAffinityUrl() throws JsonContractException {
            final TerritoryConfig singleton = TerritoryConfig.getInstance();

            final AffinityUrl affinityUrl = new AffinityUrl(singleton.hashManufacturerAndModel());
            final String affinityIdentifier = affinityUrl.getAffinityIdentifier();
            final String actualIdentifier = affinityUrl.getSimplifiedIdentifier();

            baseDomainSuffix = customerConfig.get("baseUrl");
            if (baseDomainSuffix == null) {
                reportError("baseUrl");
                // The default is also written back, so consumers of customerConfig always find a
                // "baseUrl" entry.
                baseDomainSuffix = "api.amazonvideo.com";
                customerConfig.put("baseUrl", baseDomainSuffix);
            }

            try {
                final String candidateUrlString = DEFAULT_PROTOCOL + affinityIdentifier + PERIOD_DELIMITER + baseDomainSuffix;
                this.affinityUrl = checkUrl(candidateUrlString, "affinityUrl");

                // If we make it past here, go ahead and put the updated value of the URL into the map.
                customerConfig.put("affinityUrl", candidateUrlString);

                final String actualUrlString = DEFAULT_PROTOCOL + actualIdentifier + PERIOD_DELIMITER + baseDomainSuffix;
                customerConfig.put("edgeCacheCompliantUrl", actualUrlString);
            } catch (final JsonContractException e) {
                // Fall back gracefully if we can't use our computed affinity URL
                final String fallbackUrlString = DEFAULT_PROTOCOL + baseDomainSuffix;
                // If even this URL is malformed, the exception propagates, so build() fails.
                this.affinityUrl = checkUrl(fallbackUrlString, "fallbackUrl");

                customerConfig.put("affinityUrl", fallbackUrlString);
                customerConfig.put("edgeCacheCompliantUrl", fallbackUrlString);
            }

            // Build the regional atv-ext fallback URL
            final StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(DEFAULT_PROTOCOL);
            stringBuilder.append(ATV_EXT_URL_PREFIX);
            
            if(baseDomainSuffix.startsWith(EU_URL_FLAG)) {
                stringBuilder.append(SEPARATOR).append(EU_URL_FLAG);
            } else if(baseDomainSuffix.startsWith(FE_URL_FLAG)) {
                stringBuilder.append(SEPARATOR).append(FE_URL_FLAG);
            } 
            
            stringBuilder.append(ATV_EXT_URL_SUFFIX);
            
            customerConfig.put("fallbackUrl", stringBuilder.toString());
        }

        /**
         * Parse a URL and return it as a {@link URL} object, reporting a parse error metric
         * and failing if it's not a valid URL.
         */
        @Nullable
        private URL checkUrl(@Nullable final String urlString, @Nonnull final String key) throws JsonContractException {
            // A null input returns null without reporting a metric; callers that pass a built
            // string never reach this branch.
            if (urlString == null) {
                return null;
            }
            try {
                return new URL(urlString);
            } catch (final MalformedURLException e) {
                reportError(key);
                throw new JsonContractException("Bad url for key " + key, e);
            }
        }

        @Nullable
        private String getOrReport(final String key, final Map<String, String> map) {
            final String fieldValue = map.get(key);
            if (fieldValue == null) {
                reportError(key);
            }
            return fieldValue;
        }

        private void reportError(final String key) {
          // The missing or invalid key is attached to the counter, so each field's failures are
          // counted separately.
          final SimpleCounterMetric metric =  new SimpleCounterMetric("AppStartupConfigParseError", ImmutableList.of("Counter", key));
          Profiler.reportCounterMetric(metric);
        }
    }

    /**
     * Parser for app_startup_config data. This does field-level parsing and some normalization.
     */
    public static class Parser implements JacksonJsonStreamParser<AppStartupConfigResponse> {
        private final DeviceConfigParser mDeviceConfigParser = new DeviceConfigParser();
        private final SimpleMapParser mSimpleMapParser = new SimpleMapParser(new EmptyToNullFunction());

        @Override
        @Nonnull
        public AppStartupConfigResponse parse(@Nonnull final JsonParser parser)
                throws IOException, JsonContractException {
            checkEqual(START_OBJECT, parser.getCurrentToken(), parser);

            final AppStartupConfigResponse.Builder builder = new AppStartupConfigResponse.Builder();
            JsonToken jsonToken = parser.nextToken();
            while (isInsideObject(jsonToken)) {
                switch (jsonToken) {
                    case FIELD_NAME:
                        final String fieldName = parser.getCurrentName();
                        parser.nextToken(); // consume field name

                        switch (fieldName) {
                            case "customerConfig":
                                // Repeated "customerConfig" sections merge into one HashMap, with
                                // later values overriding earlier ones. The same applies to
                                // "territoryConfig".
                                builder.customerConfig.putAll(mSimpleMapParser.parse(parser));
                                break;
                            case "testGroups":
                                // Read the test groups as a flat set of strings.
                                final CollectionType type = JacksonCache.OBJECT_MAPPER.getTypeFactory()
                                        .constructCollectionType(ImmutableSet.class, String.class);
                                // readValue consumes the whole array and leaves the parser on its
                                // END_ARRAY, so the loop's nextToken moves on to the next field.
                                builder.testGroupsConfig = JacksonCache.OBJECT_MAPPER.readValue(parser, type);
                                break;
                            case "territoryConfig":
                                builder.territoryConfig.putAll(mSimpleMapParser.parse(parser));
                                break;
                            case "deviceConfig":
                                builder.deviceConfig = mDeviceConfigParser.parse(parser);
                                break;
                            default:
                                // skip fields without interest in the top level response
                                parser.skipChildren();
                                break;
                        }
                    // The FIELD_NAME case falls through to here. This case only breaks, so every
                    // field is handled by the inner switch alone.
                    default:
                        break;
                }

                // go to next token
                jsonToken = parser.nextToken();
            }
            // All validation and derived URLs are computed only here, after every section has been
            // read, so section order in the response does not matter.
            return builder.build();
        }
    }
}
