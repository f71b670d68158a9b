/*
 * Builds the key names under which startup-config values are kept: each server-side key is joined
 * to the prefix of the response section it came from, and the joined string is the key the client
 * reads back.
 */
package com.amazon.avod.config.internal;

/**
 * Names used for the get app startup config endpoint.
 */
public class AppStartupConfigNames {

    /**
     * AppStartupConfigPersistence writes each stored key as prefix plus server key, so changing
     * one of these moves where every value in that section is saved and read.
     */
    static class Prefixes {
        static final String DEVICE_CONFIG = "";
        static final String TERRITORY_CONFIG = "territoryConfig_";
        static final String CUSTOMER_CONFIG = "customerConfig_";
        static final String TEST_GROUPS_CONFIG = "testGroupsConfig_";
    }

    /**
     * Keys as they appear in the server response, after any _app_ver_ version suffix has been
     * stripped during saving.
     */
    static class ServerNames {
        static final String AV_MARKETPLACE = "avMarketplace";
        static final String EDGE_CACHE_COMPLIANT_URL = "edgeCacheCompliantUrl";
        static final String PRIME_MARKETPLACE = "defaultPrimeMarketplace";
        static final String PRIME_SIGNUP_BASE_URL = "primeSignupBaseUrl";
        static final String DEFAULT_VIDEO_WEBSITE = "defaultVideoWebsite";
        static final String CURRENT_COUNTRY = "currentTerritory";
        static final String VIDEO_COUNTRY_OF_RECORD = "videoCountryOfRecord";
        static final String FALLBACK_URL = "fallbackUrl";
        static final String BASE_URL = "baseUrl";
        static final String AFFINITY_URL = "affinityUrl";
        static final String PREFERRED_LANGUAGE = "locale_preferredLanguage";
        static final String UX_LOCALE = "locale_uxLocale";
        static final String VIDEO_COUNTRY_OF_RECORD_PIVOT = "videoCountryOfRecordPivot";
        static final String HOME_REGION = "homeRegion";
        /**
         * Has no ClientNames counterpart in this class.
         */
        static final String IS_PRIME_VIDEO_BENEFIT = "customerBenefits_rawBenefits_FREE_TRIDENT_VOD";
        static final String TEST_GROUPS = "testGroups";
    }

    /**
     * Public read-side keys; each must equal the prefix used when saving plus the server name, or
     * lookups miss the stored value.
     */
    public static class ClientNames {
        public static final String AV_MARKETPLACE = Prefixes.TERRITORY_CONFIG + ServerNames.AV_MARKETPLACE;
        /**
         * Example: a server key edgeCacheCompliantUrl_app_ver_5_0001 in the customer section is
         * saved, when the device app version is at least 50001, as
         * customerConfig_edgeCacheCompliantUrl, the value of this constant.
         */
        public static final String EDGE_CACHE_COMPLIANT_URL = Prefixes.CUSTOMER_CONFIG + ServerNames.EDGE_CACHE_COMPLIANT_URL;
        public static final String PRIME_MARKETPLACE = Prefixes.TERRITORY_CONFIG + ServerNames.PRIME_MARKETPLACE;
        public static final String PRIME_SIGNUP_BASE_URL = Prefixes.TERRITORY_CONFIG + ServerNames.PRIME_SIGNUP_BASE_URL;
        public static final String DEFAULT_VIDEO_WEBSITE = Prefixes.TERRITORY_CONFIG + ServerNames.DEFAULT_VIDEO_WEBSITE;
        public static final String CURRENT_COUNTRY = Prefixes.CUSTOMER_CONFIG + ServerNames.CURRENT_COUNTRY;
        public static final String VIDEO_COUNTRY_OF_RECORD = Prefixes.CUSTOMER_CONFIG + ServerNames.VIDEO_COUNTRY_OF_RECORD;
        public static final String FALLBACK_URL = Prefixes.CUSTOMER_CONFIG + ServerNames.FALLBACK_URL;
        public static final String BASE_URL = Prefixes.CUSTOMER_CONFIG + ServerNames.BASE_URL;
        public static final String AFFINITY_URL = Prefixes.CUSTOMER_CONFIG + ServerNames.AFFINITY_URL;
        public static final String PREFERRED_LANGUAGE = Prefixes.CUSTOMER_CONFIG + ServerNames.PREFERRED_LANGUAGE;
        public static final String UX_LOCALE = Prefixes.CUSTOMER_CONFIG + ServerNames.UX_LOCALE;
        public static final String VIDEO_COUNTRY_OF_RECORD_PIVOT = Prefixes.CUSTOMER_CONFIG + ServerNames.VIDEO_COUNTRY_OF_RECORD_PIVOT;
        /**
         * The test groups list is joined with commas and saved under this single key, so readers
         * must split it on ','.
         */
        public static final String TEST_GROUPS = Prefixes.TEST_GROUPS_CONFIG + ServerNames.TEST_GROUPS;
    }
}
