package com.amazon.avod.purchase;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import android.content.Context;
import android.content.res.Resources;

import com.amazon.avod.ServiceClientSharedComponents;
import com.amazon.avod.identity.AndroidIdentity;
import com.amazon.avod.identity.CountryCode;
import com.amazon.avod.identity.HouseholdInfo;
import com.amazon.avod.identity.VideoRegion;
import com.amazon.avod.metrics.pmet.internal.MetricValueTemplates;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.amazon.avod.util.Preconditions2;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Centralizes retrieval of the associate tag, which is used for market tagging.
 *
 * Uses a {@link com.amazon.avod.util.InitializationLatch} for asynchronous initialization without
 * burdening client initialization.
 */
public class AssociateTagManager {

    /**
     * Leading segment of tags built from the file or resource partner name. For example, partner
     * "p1" with market tag "us-20" gives "aiv-android-p1-us-20".
     */
    static final String PREFIX = "aiv-android";

    /**
     * Key read from each properties file.
     */
    private static final String PARTNER_TAG = "partnerName";

    // Context, PreloadManager, and associate tag requester are injected into the AssociateTagManager through initialize() in an asynchronous manner,
    // so can wait for them.
    private Context mContext;
    /**
     * Assigned only in initialize(). getAssociateTag reads it only after waiting on the latch.
     */
    private PreloadManagerAdapter mPreloadManager;

    private final PartnerNameRetriever mPartnerNameRetriever;

    /**
     * getAssociateTag blocks on this latch until initialize() completes, ignoring interrupts while
     * waiting.
     */
    private final InitializationLatch mInitializationLatch = new InitializationLatch(this);
    private final AssociateTagConfig mConfig;

    private final PreloadMetricReporter mMetricReporter;

    public static final MetricValueTemplates METRIC_VALUE_TEMPLATES =
            MetricValueTemplates.defaultBuilder()
            .add("RequestSource:", AssociateTagRequestSource.class)
            .build();

    /**
     * Threadsafe injectable singleton getter.
     */
    public static AssociateTagManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * This is a Singleton. Use AssociateTagManager.getInstance().
     */
    private AssociateTagManager() {
        this(AssociateTagConfig.getInstance(), new PartnerNameRetriever(), new PreloadMetricReporter());
    }

    /**
     * Constructor for injection of dependencies.
     */
    @VisibleForTesting
    AssociateTagManager(@Nonnull final AssociateTagConfig config,
            @Nonnull final PartnerNameRetriever nameRetriever,
            @Nonnull final PreloadMetricReporter metricReporter) {
        mConfig = Preconditions.checkNotNull(config, "associateTagConfig");
        mPartnerNameRetriever = Preconditions.checkNotNull(nameRetriever, "partnerNameRetriever");
        mMetricReporter = Preconditions.checkNotNull(metricReporter, "metricReporter");
    }

    /**
     * Prepares an instance of the associate tag manager for usage.
     *
     * @param context the context to use for reading resources
     * @param attributionTagResourceId the resource id for the attribution tag
     * @param preloadManager an instance of a preload manager for talking to the preload manager APIs
     */
    public void initialize(@Nonnull final Context context, @Nonnegative final int attributionTagResourceId,
            @Nonnull final PreloadManagerAdapter preloadManager) {

        // Started before any field is assigned, so concurrent callers wait instead of reading
        // half-set state.
        mInitializationLatch.start(30, TimeUnit.SECONDS);

        mContext = Preconditions.checkNotNull(context, "context");
        Preconditions2.checkNonNegative(attributionTagResourceId, "resourceId");
        mPreloadManager = Preconditions.checkNotNull(preloadManager, "preloadManager");

        // Reads files and the resource synchronously on this thread. This finishes before the
        // manager latch completes, which covers getPartnerName's check.
        mPartnerNameRetriever.initialize(context, mConfig.getPropertiesFilepathList(),
                attributionTagResourceId, mMetricReporter);

        mInitializationLatch.complete();
    }

    /**
     * Gets the associate tag for market tagging.
     *
     * @param requester the feature on whose behalf the associate tag is being requested. This is used
     *                  for metric reporting.
     *
     * @return Optional.absent() if the market tag or the partner name cannot be obtained. Otherwise,
     *         the hyphen-delimited associate tag ending with the market tag.
     */
    @Nonnull
    public Optional<String> getAssociateTag(@Nonnull final AssociateTagRequestSource requester) {
        Preconditions.checkNotNull(requester, "requester");

        /*
         * Only third-party devices get associate tags, and never the Positano device.
         */
        if (!ServiceClientSharedComponents.getInstance().getDeviceProperties().isThirdParty()
                || ServiceClientSharedComponents.getInstance().getDeviceProperties().isPositanoClient()) {
            // Returns before waiting on the latch, so ineligible devices never block and report no
            // metrics.
            return Optional.<String> absent();
        }

        mInitializationLatch.waitOnInitializationUninterruptibly();

        if (mConfig.getShouldReportToPmet()) {
            // Report a request attempt.
            mMetricReporter.reportAssociateTagRequest(requester);
        }

        // First check the market tag. If we can't even do that, bail out.
        final Optional<String> optionalMarketTag = getMarketTag(requester);
        // null means identity data was missing, which getMarketTag has already reported. Absent or
        // empty means no tag is configured for the country.
        if (optionalMarketTag == null) {
            // If null, we failed to get a marketTag. We've reported that fact to PMET.
            return Optional.<String> absent();
        } else if (!optionalMarketTag.isPresent() || Strings.isNullOrEmpty(optionalMarketTag.get())) {
            // No market tag is configured for this country.
            mMetricReporter.reportAssociateTagError(PreloadMetricReporter.AssociateTagError.NO_TAG_SET, requester);
            return Optional.<String> absent();
        }
        final String marketTag = optionalMarketTag.get();

        // Try to get the preload manager partner name first.
        final String preloadManagerPartnerName = mPreloadManager.getPreloadAssociateTag(mContext);

        // The preload manager name takes precedence and is used without PREFIX. For example, "p1"
        // gives "p1-us-20".
        if (!Strings.isNullOrEmpty(preloadManagerPartnerName)) {
            mMetricReporter.reportAssociateTagSuccess(PreloadMetricReporter.PartnerNameSource.PRELOAD_MANAGER, requester);
            return Optional.of(Joiner.on("-").join(preloadManagerPartnerName, marketTag));
        }

        // If the prefix isn't available from the preload manager, grab it from the well-known file.
        final String legacyPartnerName = mPartnerNameRetriever.getPartnerName();
        if (!Strings.isNullOrEmpty(legacyPartnerName)) {
            mMetricReporter.reportAssociateTagSuccess(PreloadMetricReporter.PartnerNameSource.FILE_SYSTEM, requester);
            // Gets PREFIX first. For example, "p1" gives "aiv-android-p1-us-20".
            return Optional.of(Joiner.on("-").join(PREFIX, legacyPartnerName, marketTag));
        }

        // If we don't succeed, we must fail.
        mMetricReporter.reportAssociateTagError(PreloadMetricReporter.AssociateTagError.NOT_FOUND, requester);
        // Reached when both partner sources are empty. A market tag is never returned on its own.
        return Optional.<String> absent();
    }

    /**
     * Gets the market tag for the current user's video country of record. Returns null (after reporting
     * the reason) if it cannot be determined.
     */
    @Nullable
    private Optional<String> getMarketTag(@Nonnull final AssociateTagRequestSource requester) {
        // Each failed check reports its own reason and returns null, so the caller does not report
        // a second time.
        final AndroidIdentity identity = ServiceClientSharedComponents.getInstance().getIdentity();
        if (!identity.isInitialized()) {
            mMetricReporter.reportMarketTagUnavailable(PreloadMetricReporter.MarketTagUnavailableReason.NOT_INITIALIZED, requester);
            return null;
        }

        final HouseholdInfo householdInfo = identity.getHouseholdInfo();
        if (!householdInfo.getCurrentUser().isPresent()) {
            mMetricReporter.reportMarketTagUnavailable(PreloadMetricReporter.MarketTagUnavailableReason.NO_USER, requester);
            return null;
        }

        final VideoRegion vcr = householdInfo.getVideoRegion().orNull();
        if (vcr == null) {
            mMetricReporter.reportMarketTagUnavailable(PreloadMetricReporter.MarketTagUnavailableReason.NO_VCR, requester);
            return null;
        }

        final String countryCode = vcr.getVideoCountryOfRecordString();
        if (Strings.isNullOrEmpty(countryCode)) {
            mMetricReporter.reportMarketTagUnavailable(PreloadMetricReporter.MarketTagUnavailableReason.NO_VCR_STRING, requester);
            return null;
        }

        // Absent when the country has no entry in the active market tag map.
        return Optional.fromNullable(mConfig.getMarketTagCode(countryCode));
    }

    /**
     * Gets the partner name of this application from the local device properties or resources.
     *
     * The value is loaded once.
     */
    @VisibleForTesting
    static class PartnerNameRetriever {
        /**
         * Null when no file and no resource yielded a non-empty name.
         */
        @Nullable
        private String mPartnerName;

        private final InitializationLatch mInitializationLatch = new InitializationLatch(this);

        private PreloadMetricReporter mMetricReporter;

        /**
         * initialize this object with the application context. This is required
         * to resolve the resource.
         */
        public void initialize(@Nonnull final Context context, @Nonnull final List<String> filePaths,
                @Nonnegative final int attributionTagResourceId, @Nonnull final PreloadMetricReporter metricReporter) {
            mInitializationLatch.start(10, TimeUnit.SECONDS);

            mMetricReporter = Preconditions.checkNotNull(metricReporter, "metricReporter");

            mPartnerName = getPartnerNameFromDiskOrResources(
                    Preconditions.checkNotNull(context, "context"),
                    Preconditions.checkNotNull(filePaths, "filePaths"),
                    Preconditions2.checkNonNegative(attributionTagResourceId, "resourceId"));

            mInitializationLatch.complete();
        }

        /**
         * Gets the partner name for the local device.
         */
        @Nullable
        String getPartnerName() {
            // Checks rather than waits. Safe for AssociateTagManager, which waits on its own latch
            // that completes only after this object's initialize().
            mInitializationLatch.checkInitialized();

            return mPartnerName;
        }

        @Nullable
        private String getPartnerNameFromDiskOrResources(@Nonnull final Context context,
                @Nonnull final List<String> filePaths, @Nonnegative final int attributionTagResourceId) {
            // Files are tried in list order, and the first non-empty name wins. The resource is
            // consulted only when every file is missing, unreadable or lacks the key. Exactly one
            // lookup result is reported per call.
            for (final String filePath : filePaths) {
                final String partnerName = getPartnerNameFromDisk(filePath);
                if (!Strings.isNullOrEmpty(partnerName)) {
                    mMetricReporter.reportPartnerNameLookup(PreloadMetricReporter.PartnerNameLookupResult.FOUND_ON_DISK);
                    return partnerName;
                }
            }

            final String partnerName = getPartnerNameFromResources(context, attributionTagResourceId);
            if (!Strings.isNullOrEmpty(partnerName)) {
                mMetricReporter.reportPartnerNameLookup(PreloadMetricReporter.PartnerNameLookupResult.FOUND_IN_RESOURCES);
                return partnerName;
            }

            mMetricReporter.reportPartnerNameLookup(PreloadMetricReporter.PartnerNameLookupResult.NOT_FOUND);
            return null;
        }

        @Nullable
        private String getPartnerNameFromDisk(final String filepath) {
            try {
                final File file = new File(filepath);
                // Missing or unreadable files are skipped without logging. Read errors are logged
                // with the path masked and yield null.
                if (file.exists() && file.canRead()) {
                    final FileInputStream stream = new FileInputStream(filepath);
                    try {
                        final Properties props = new Properties();
                        props.load(stream);

                        return props.getProperty(PARTNER_TAG);
                    } finally {
                        // Runs even when load throws or the property is returned, so the stream is
                        // always closed once opened.
                        stream.close();
                    }
                }
            } catch (final FileNotFoundException e) {
                DLog.warnf("Could not find properties file %s for associate tag information.", DLog.maskString(filepath));
            } catch (final IOException e) {
                DLog.warnf("Error reading properties file %s for associate tag information.", DLog.maskString(filepath));
            }

            return null;
        }

        @Nullable
        private String getPartnerNameFromResources(@Nonnull final Context context, @Nonnegative final int attributionTagResourceId) {
            try {
                // An unknown resource id throws NotFoundException, which is turned into null.
                return context.getResources().getString(attributionTagResourceId);
            } catch (final Resources.NotFoundException e) {
                DLog.exceptionf(e, "Got a NotFoundException trying to find the attribution_tag resource");
                return null;
            }
        }
    }

    /**
     * Server-configurable settings for tag lookup.
     */
    @VisibleForTesting
    static class AssociateTagConfig extends ConfigBase {

        // Default locations of the legacy partner name properties file if not specified via config override.
        private static final String PROPERTIES_FILEPATHS =
                "/system/etc/amzn.aiv.properties,/carrier/etc/amzn.aiv.properties,/oem/etc/amzn.aiv.properties";

        static final String ASSOCIATE_TAG_CODE_US = "us-20";
        static final String ASSOCIATE_TAG_CODE_UK = "uk-21";
        static final String ASSOCIATE_TAG_CODE_DE = "de-21";
        static final String ASSOCIATE_TAG_CODE_JP = "jp-22";
        static final String ASSOCIATE_TAG_CODE_FR = "fr-21";
        static final String ASSOCIATE_TAG_CODE_IT = "it-21";
        static final String ASSOCIATE_TAG_CODE_ES = "es-21";
        static final String ASSOCIATE_TAG_CODE_IN = "in-21";
        static final String ASSOCIATE_TAG_CODE_CN = "cn-23";
        static final String ASSOCIATE_TAG_CODE_CA = "ca-20";
        static final String ASSOCIATE_TAG_CODE_MX = "mx-20";
        static final String ASSOCIATE_TAG_CODE_BR = "br-20";

        /**
         * Default mapping keyed by CountryCode constant names. It is used whenever the server
         * supplies no map.
         */
        private static final Map<String, String> COUNTRY_TO_TAG_CODE = ImmutableMap.<String, String> builder()
                .put(CountryCode.US.name(), ASSOCIATE_TAG_CODE_US)
                .put(CountryCode.UK.name(), ASSOCIATE_TAG_CODE_UK)
                .put(CountryCode.DE.name(), ASSOCIATE_TAG_CODE_DE)
                .put(CountryCode.JP.name(), ASSOCIATE_TAG_CODE_JP)
                .put(CountryCode.FR.name(), ASSOCIATE_TAG_CODE_FR)
                .put(CountryCode.IT.name(), ASSOCIATE_TAG_CODE_IT)
                .put(CountryCode.ES.name(), ASSOCIATE_TAG_CODE_ES)
                .put(CountryCode.IN.name(), ASSOCIATE_TAG_CODE_IN)
                .put(CountryCode.CN.name(), ASSOCIATE_TAG_CODE_CN)
                .put(CountryCode.CA.name(), ASSOCIATE_TAG_CODE_CA)
                .put(CountryCode.MX.name(), ASSOCIATE_TAG_CODE_MX)
                .put(CountryCode.BR.name(), ASSOCIATE_TAG_CODE_BR)
                .build();

        /**
         * No default value of its own. A server-set map replaces COUNTRY_TO_TAG_CODE entirely
         * rather than merging with it.
         */
        private final ConfigurationValue<Map<String, String>> mMarketTagByCountry = newStringMapConfigValue(
                "marketTagByCountry", null, ",", ":", ConfigType.SERVER);

        /**
         * Comma-separated paths, defaulting to the three locations above.
         */
        private final ConfigurationValue<List<String>> mPropertiesFilepathList = newStringListConfigValue(
                "propertiesFilepaths", PROPERTIES_FILEPATHS, ",", ConfigType.SERVER);

        /**
         * Gates only the request-attempt metric. Success and error metrics are reported
         * regardless.
         */
        private final ConfigurationValue<Boolean> mShouldReportToPmet = newBooleanConfigValue(
                "reportAssociateTagAttachedToPmet", false, ConfigType.SERVER);

        public static AssociateTagConfig getInstance() {
            return SingletonHolder.INSTANCE;
        }

        private static class SingletonHolder {
            public static final AssociateTagConfig INSTANCE = new AssociateTagConfig();
        }

        private AssociateTagConfig() {
            super("AssociateTagConfig");
        }

        List<String> getPropertiesFilepathList() {
            return mPropertiesFilepathList.getValue();
        }

        @Nullable
        String getMarketTagCode(@Nonnull final String videoCountryOfRecord) {
            final Map<String, String> marketTagByCountry = mMarketTagByCountry.getValue(COUNTRY_TO_TAG_CODE);
            // Upper-cases with Locale.US so "us" matches "US" on any device locale. Keys in a
            // server-set map must be upper-case to match.
            return marketTagByCountry.get(videoCountryOfRecord.toUpperCase(Locale.US));
        }

        boolean getShouldReportToPmet() {
            return mShouldReportToPmet.getValue();
        }
    }

    /**
     * Created on the first getInstance() call. Class loading makes this creation thread-safe.
     */
    private static class SingletonHolder {
        public static final AssociateTagManager INSTANCE = new AssociateTagManager();
    }
}
