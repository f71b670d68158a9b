/*
 * Turns a JSON string-bundle response into an immutable response object. The object holds a map
 * from each locale to its key/value string overrides, plus a time-to-live in seconds. Parser is
 * the public entry point: it finds "resource" in the root object and hands it to ResourceParser,
 * which reads "ttlSeconds" and "languages". LanguageArrayParser calls LanguageParser once per
 * array element, and LanguageParser uses StringOverridesParser for the element's "strings". Each
 * parser starts on its value's opening token and checks that token first; after a nested parser
 * returns, the caller calls nextToken to move on.
 */
package com.amazon.avod.locale.stringbundles;

import com.amazon.avod.util.DLog;
import com.amazon.avod.util.IETFUtils;
import com.amazon.avod.util.LocaleFormattingException;
import com.amazon.avod.util.json.JacksonJsonStreamParser;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.io.Serializable;
import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * StringBundleResponse holds the string overrides of a string bundle response
 * along with the number of seconds until the data needs to be refreshed.
 */
public class StringBundleResponse implements Serializable {
    /**
     * A locale can map to an empty map, because LanguageParser accepts "strings": {}.
     */
    private final ImmutableMap<Locale, ImmutableMap<String, String>> mStringOverrides;
    /**
     * Stored exactly as parsed; zero or negative values are not checked here.
     */
    private final long mTimeToLiveSeconds;

    StringBundleResponse(@Nonnull final ImmutableMap<Locale, ImmutableMap<String, String>> stringOverrides,
                         final long timeToLiveSeconds) {
        // The constructor is package-private, so instances outside this package come from Parser.
        this.mStringOverrides = Preconditions.checkNotNull(stringOverrides, "stringOverrides");
        this.mTimeToLiveSeconds = timeToLiveSeconds;
    }

    @Nonnull
    public ImmutableMap<Locale, ImmutableMap<String, String>> getStringOverrides() {
        return mStringOverrides;
    }

    public long getTimeToLiveSeconds() {
        return mTimeToLiveSeconds;
    }

    /**
     * On-the-wire mapping used when forming {@link StringBundleResponse} instances from responses to the "languages" field.
     */
    private static class LanguagesEntry {
        //SUPPRESS CHECKSTYLE MemberName
        final Locale mLocale;
        //SUPPRESS CHECKSTYLE MemberName
        final ImmutableMap<String, String> mStringOverrides;

        LanguagesEntry(@Nonnull final Locale locale, @Nonnull final ImmutableMap<String, String> stringOverrides) {
            this.mLocale = Preconditions.checkNotNull(locale, "locale");
            this.mStringOverrides = Preconditions.checkNotNull(stringOverrides, "stringOverrides");
        }
    }

    /**
     * Parser for individual string overrides within their parent language bundle response
     */
    private static class StringOverridesParser implements JacksonJsonStreamParser<ImmutableMap<String, String>> {
        @Override
        @Nonnull
        public ImmutableMap<String, String> parse(@Nonnull final JsonParser jsonParser) throws IOException, JsonContractException {
            // The cursor must already sit on the object's START_OBJECT token, not before it.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
            ImmutableMap.Builder<String, String> stringOverridesBuilder = ImmutableMap.builder();

            JsonToken jsonToken = jsonParser.nextToken();
            while (JsonValidator.isInsideObject(jsonToken)) {
                // Tokens that are not field names are stepped over one at a time until a key is
                // found.
                if (jsonToken != JsonToken.FIELD_NAME) {
                    jsonToken = jsonParser.nextToken();
                    continue;
                }

                String key = jsonParser.getText();
                jsonToken = jsonParser.nextToken();
                // A value that is not VALUE_STRING is not stored; the loop advances one token and
                // keeps scanning.
                if (jsonToken != JsonToken.VALUE_STRING) {
                    jsonToken = jsonParser.nextToken();
                    continue;
                }

                String value = jsonParser.getValueAsString();
                if (key != null && value != null) {
                    stringOverridesBuilder.put(key, value);
                }
                jsonToken = jsonParser.nextToken();
            }

            // Guava's build() throws IllegalArgumentException if a key was put twice, e.g.
            // {"a":"x","a":"y"}; that is not a JsonContractException.
            return stringOverridesBuilder.build();
        }
    }

    /**
     * Parser for an individual language entry in the "languages" block.
     */
    private static class LanguageParser implements JacksonJsonStreamParser<LanguagesEntry> {
        /**
         * Created once in the constructor and reused for every language entry this parser reads.
         */
        private final StringOverridesParser mStringOverridesParser;

        private LanguageParser() {
            mStringOverridesParser = new StringOverridesParser();
        }

        @Override
        @Nonnull
        public LanguagesEntry parse(@Nonnull final JsonParser jsonParser) throws IOException, JsonContractException {
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);

            // Both start null so the checks after the loop can tell whether "name" and "strings"
            // were seen; they may appear in either order.
            Locale locale = null;
            ImmutableMap<String, String> stringOverrides = null;
            JsonToken jsonToken = jsonParser.nextToken();
            while (JsonValidator.isInsideObject(jsonToken)) {
                if (jsonToken != JsonToken.FIELD_NAME) {
                    jsonToken = jsonParser.nextToken();
                    continue;
                }

                final String fieldName = jsonParser.getCurrentName();
                // Advances onto the value so that nested parsers start on their own opening token.
                jsonToken = jsonParser.nextToken();
                switch (fieldName) {
                    case "strings":
                        stringOverrides = mStringOverridesParser.parse(jsonParser);
                        break;
                    case "name":
                        // nullToEmpty ensures the locale conversion always receives a non-null
                        // string.
                        String amazonLocaleString = Strings.nullToEmpty(jsonParser.getText());
                        try {
                            locale = IETFUtils.fromAmazonLocaleString(amazonLocaleString);
                        } catch (LocaleFormattingException fe) {
                            // A locale string in the wrong format becomes a JsonContractException,
                            // so LanguageArrayParser drops this entry instead of failing the whole
                            // response.
                            throw new JsonContractException("Locale String is not in Amazon Locale format", fe, jsonParser.getCurrentLocation());
                        }
                        break;
                    default:
                        // skipChildren moves past a nested object or array; for a scalar value it
                        // leaves the cursor where it is.
                        jsonParser.skipChildren();
                        break;
                }

                // Moves past the last token of the value just handled.
                jsonToken = jsonParser.nextToken();
            }

            // An entry with no "name" or no "strings" fails here, and LanguageArrayParser drops
            // it.
            JsonParsingUtils.checkNotNull(locale, this,  "locale", jsonParser.getCurrentLocation());
            JsonParsingUtils.checkNotNull(stringOverrides, this,  "stringOverrides", jsonParser.getCurrentLocation());
            return new LanguagesEntry(locale, stringOverrides);
        }
    }

    /**
     * Parser for the entire "languages" family of blocks
     */
    private static class LanguageArrayParser implements JacksonJsonStreamParser<ImmutableMap<Locale, ImmutableMap<String, String>>> {
        private final LanguageParser mLanguageParser;

        private LanguageArrayParser() {
            mLanguageParser = new LanguageParser();
        }

        @Override
        @Nonnull
        public ImmutableMap<Locale, ImmutableMap<String, String>> parse(@Nonnull final JsonParser jsonParser) throws IOException, JsonContractException {
            JsonValidator.checkEqual(JsonToken.START_ARRAY, jsonParser.getCurrentToken(), jsonParser);
            ImmutableMap.Builder<Locale, ImmutableMap<String, String>> languagesToOverridesMap = ImmutableMap.builder();
            JsonToken jsonToken = jsonParser.nextToken();
            // Each array element is expected to be an object, which LanguageParser checks.
            while (JsonValidator.isInsideArray(jsonToken)) {
                try {
                    // A JsonContractException from one entry is logged and that entry is skipped;
                    // the other entries are still collected.
                    LanguagesEntry languagesEntry = mLanguageParser.parse(jsonParser);
                    // If two entries resolve to the same locale, e.g. two entries named "en_US",
                    // build() below throws IllegalArgumentException.
                    languagesToOverridesMap.put(languagesEntry.mLocale, languagesEntry.mStringOverrides);
                } catch (JsonContractException e) {
                    DLog.exceptionf(e, "Encountered JsonContractException parsing list entry for languages; will drop from the list");
                }

                jsonToken = jsonParser.nextToken();
            }

            return languagesToOverridesMap.build();
        }
    }

    /**
     * Parser for the "resource" block of the response, containing the "ttlSeconds" and "languages" blocks
     */
    private static class ResourceParser implements JacksonJsonStreamParser<StringBundleResponse> {
        private final LanguageArrayParser mLanguageArrayParser;

        private ResourceParser() {
            mLanguageArrayParser = new LanguageArrayParser();
        }

        @Override
        @Nonnull
        public StringBundleResponse parse(@Nonnull final JsonParser jsonParser) throws IOException, JsonContractException {
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
            // A boxed Long, so null can mean "ttlSeconds was never seen", which 0 could not.
            Long ttlSeconds = null;
            ImmutableMap<Locale, ImmutableMap<String, String>> languages = null;

            JsonToken jsonToken = jsonParser.nextToken();
            while (JsonValidator.isInsideObject(jsonToken)) {
                if (jsonToken != JsonToken.FIELD_NAME) {
                    jsonToken = jsonParser.nextToken();
                    continue;
                }

                final String fieldName = jsonParser.getCurrentName();
                jsonToken = jsonParser.nextToken();
                switch (fieldName) {
                    case "ttlSeconds":
                        // Reads the current numeric token as a long.
                        ttlSeconds = jsonParser.getLongValue();
                        break;
                    case "languages":
                        // The whole "languages" array is parsed before the loop moves on to the
                        // next field.
                        languages = mLanguageArrayParser.parse(jsonParser);
                        break;
                    default:
                        jsonParser.skipChildren();
                        break;
                }
                jsonToken = jsonParser.nextToken();
            }

            // Both "ttlSeconds" and "languages" are required; an empty "languages" array passes,
            // because the result map is empty but not null.
            JsonParsingUtils.checkNotNull(ttlSeconds, this, "ttlSeconds", jsonParser.getCurrentLocation());
            JsonParsingUtils.checkNotNull(languages, this, "stringOverrides", jsonParser.getCurrentLocation());
            // ttlSeconds is auto-unboxed here, which is only reached after the null check above.
            return new StringBundleResponse(languages, ttlSeconds);
        }
    }

    /**
     * Parser for the root level of the response, looking for the block with the single key "resource"
     */
    public static class Parser implements JacksonJsonStreamParser<StringBundleResponse> {
        /**
         * Created once in the constructor and reused on every parse call.
         */
        private final ResourceParser mResourceParser;

        /**
         * Constructs a {@link StringBundleResponse.Parser} to parse string bundle responses.
         */
        public Parser() {
            mResourceParser = new ResourceParser();
        }

        @Override
        public StringBundleResponse parse(@Nonnull final JsonParser jsonParser) throws IOException, JsonContractException {
            // The JsonParser must already be positioned on the root START_OBJECT; this method does
            // not call nextToken to reach it.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
            JsonToken jsonToken = jsonParser.nextToken();
            while (JsonValidator.isInsideObject(jsonToken)) {
                if (jsonToken != JsonToken.FIELD_NAME) {
                    jsonToken = jsonParser.nextToken();
                    continue;
                }

                String fieldName = jsonParser.getCurrentName();
                jsonToken = jsonParser.nextToken();

                switch (fieldName) {
                    case "resource":
                        // Returns on the first "resource" field, so later fields in the root
                        // object are never read.
                        return mResourceParser.parse(jsonParser);
                    default:
                        // Other root fields, including nested objects and arrays, are skipped
                        // whole.
                        jsonParser.skipChildren();
                        break;
                }

                jsonToken = jsonParser.nextToken();
            }

            // Reached only when the root object closes without a "resource" field.
            throw new JsonContractException("No resource block in response", jsonParser.getCurrentLocation());
        }
    }
}
