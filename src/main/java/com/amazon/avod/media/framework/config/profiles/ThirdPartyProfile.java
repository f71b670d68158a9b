/*
 * Holds the table that ThirdPartyConfigurationProfile searches to pick a playback profile, plus a
 * server-configurable list of Galaxy S7 Exynos models used to turn off HDR on older SDKs. Each map
 * value is one string of model names joined by semicolons, which callers split and compare against
 * "MANUFACTURER MODEL". A hardcoded default instance is the fallback for the playback_3p_profile_3
 * server config, and the nested Parser builds instances from that config's JSON. All static state
 * is built once at class load, in declaration order.
 */
package com.amazon.avod.media.framework.config.profiles;

import amazon.android.config.ConfigRegistry;
import amazon.android.config.ConfigType;
import amazon.android.config.internal.StringConfigurationValue;

import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParser;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.MapParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Mapping from {@link ThirdPartyProfileName} to a semicolon-separated list of device model names.
 * The {@link Parser} consumes a JSON object whose keys are profile names and whose values are
 * those semicolon-separated device strings.
 */
public class ThirdPartyProfile {
    /**
     * Static fields initialize in textual order, so this joiner must come first. The two list
     * builders below call it, and if it were declared after them it would still be null and class
     * loading would fail with a NullPointerException.
     */
    private static final Joiner mSemicolonDelimiterStringJoiner = Joiner.on(';');

    /**
     * Computed once at class load; it becomes the HDR entry of the default instance.
     */
    private static final String SAMSUNG_NOTE_7_MODEL_LIST = getSamsungNote7ModelList();
    private static final String SONY_MODEL_LIST = getSonyModelList();

    // Samsung Galaxy S7 models with the Exynos chipset. Default for the
    // playback_samsungS7ExynosModels server config.
    private static final List<String> GALAXY_S7_EXYNOS_MODELS = ImmutableList.of(
            "samsung SM-G930F",
            "samsung SM-G930W8",
            "samsung SM-G930K",
            "samsung SM-G930L",
            "samsung SM-G930S",
            "samsung SM-G930X",
            "samsung SM-G935F",
            "samsung SM-G935W8",
            "samsung SM-G935K",
            "samsung SM-G935L",
            "samsung SM-G935S");

    /**
     * The joined GALAXY_S7_EXYNOS_MODELS string is the default value. The value is read again on
     * every call to getSamsungNoteS7ExynosModelList, so nothing here caches the server setting.
     */
    private static final StringConfigurationValue mS7ExynonModelsConfigValue =
            new StringConfigurationValue("playback_samsungS7ExynosModels",
                    Joiner.on(";").join(GALAXY_S7_EXYNOS_MODELS),
                    ConfigRegistry.getInstance().getConfigEditor(ConfigType.SERVER));

    private final Map<ThirdPartyProfileName, String> mProfileMap;
    /**
     * Must follow the model-list constants it reads. ImmutableMap keeps insertion order, so a
     * caller that scans entries and stops at the first matching model checks SD, HD, HDR, UHD_HDR
     * in that order. SD and HD get empty model strings.
     */
    private static final ThirdPartyProfile DEFAULT_INSTANCE = new ThirdPartyProfile(ImmutableMap.<ThirdPartyProfileName, String>builder()
                                                                                            .put(ThirdPartyProfileName.SD, "")
                                                                                            .put(ThirdPartyProfileName.HD, "")
                                                                                            .put(ThirdPartyProfileName.HDR, SAMSUNG_NOTE_7_MODEL_LIST)
                                                                                            .put(ThirdPartyProfileName.UHD_HDR, SONY_MODEL_LIST).build());

    /**
     * @param profileMap Not null profile map containing a key to set of mapped device profiles
     */
    public ThirdPartyProfile(@Nonnull final Map<ThirdPartyProfileName, String> profileMap)
    {
        // A null map fails here with a NullPointerException. The reference is kept as given, so
        // later changes to a mutable map the caller passed show through getProfileMap.
        mProfileMap = Preconditions.checkNotNull(profileMap, "profileMap");
    }

    /**
     * @return Returns a hardcoded default instance of this class
     */
    public static ThirdPartyProfile getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    /**
     * @return Valid not null profile map
     */
    public Map<ThirdPartyProfileName, String> getProfileMap() {
        // Returns the stored map itself, not a copy.
        return mProfileMap;
    }

    /**
     * @return Returns the Samsung Galaxy S7 Exynos model names from server config, defaulting to
     *         {@link #GALAXY_S7_EXYNOS_MODELS}.
     */
    @Nonnull
    public static List<String> getSamsungNoteS7ExynosModelList() {
        // Splits on every semicolon without trimming, so an entry matches a device only on an
        // exact, case-sensitive string compare. For example, "samsung SM-G930F;samsung SM-G935F"
        // yields two entries.
        return Splitter.on(";").splitToList(mS7ExynonModelsConfigValue.getValue());
    }

    @Nonnull
    private static String getSamsungNote7ModelList() {
        final List<String> samsungNote7Variant = new ArrayList<>();
        samsungNote7Variant.add("samsung SAMSUNG-SM-N930A");
        samsungNote7Variant.add("samsung SC-01J");
        samsungNote7Variant.add("samsung SCV34");
        samsungNote7Variant.add("samsung SM-N9300");
        samsungNote7Variant.add("samsung SM-N930F");
        samsungNote7Variant.add("samsung SM-N930K");
        samsungNote7Variant.add("samsung SM-N930L");
        samsungNote7Variant.add("samsung SM-N930P");
        samsungNote7Variant.add("samsung SM-N930R4");
        samsungNote7Variant.add("samsung SM-N930R6");
        samsungNote7Variant.add("samsung SM-N930R7");
        samsungNote7Variant.add("samsung SM-N930S");
        samsungNote7Variant.add("samsung SM-N930T");
        samsungNote7Variant.add("samsung SM-N930U");
        samsungNote7Variant.add("samsung SM-N930V");
        samsungNote7Variant.add("samsung SM-N930W8");
        // Produces one string such as "samsung SAMSUNG-SM-N930A;samsung SC-01J;…", in the order
        // the models were added.
        return mSemicolonDelimiterStringJoiner.join(samsungNote7Variant);
    }

    @Nonnull
    private static String getSonyModelList() {
        final List<String> sonyModelList = new ArrayList<>();
        sonyModelList.add("Sony G8141");
        sonyModelList.add("Sony G8142");
        sonyModelList.add("Sony SO-04J");
        // Joins to "Sony G8141;Sony G8142;Sony SO-04J", which becomes the UHD_HDR entry of the
        // default instance.
        return mSemicolonDelimiterStringJoiner.join(sonyModelList);
    }

    /**
     * Parses a {@link ThirdPartyProfile} from a JSON profile map.
     */
    public static class Parser implements JacksonJsonParser<ThirdPartyProfile> {
        /**
         * Keys go through an enum parser for ThirdPartyProfileName and values through a plain
         * string parser, so each value stays the raw semicolon-separated model string.
         */
        private final MapParser<ThirdPartyProfileName, String> mProfileMapParser = MapParser.newParser(EnumParser.newParser(ThirdPartyProfileName.class),
                                                                                                       new SimpleParsers.StringParser());

        @Nonnull
        @Override
        public ThirdPartyProfile parse(@Nonnull final JsonNode node) throws IOException, JsonParseException, JsonContractException {
            // Tree-based overload. It wraps whatever map the map parser returns, and any parse
            // error propagates before an instance is built.
            return new ThirdPartyProfile(mProfileMapParser.parse(node));
        }

        @Nonnull
        @Override
        public ThirdPartyProfile parse(@Nonnull final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            // Streaming overload with the same result, reading tokens directly from the JsonParser
            // instead of a prebuilt tree.
            return new ThirdPartyProfile(mProfileMapParser.parse(jsonParser));
        }
    }
}
