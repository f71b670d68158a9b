package com.amazon.avod.userdownload;

import com.amazon.avod.metrics.pmet.MetricParameter;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class represents the type of download associated with a specific user entitlement. For
 * example, a user may or may not have an associated prime subscription for a given piece of content
 * and if they do, the download will be of type {@link UserDownloadType#PRIME} where a purchase would be of type
 * {@link UserDownloadType#PURCHASE}.
 */
public enum UserDownloadType implements MetricParameter {

    /**
     * The persistence name is also the reported metric value, so changing one changes stored data
     * and metrics together.
     */
    PURCHASE("Purchase"),
    RENTAL("Rental"),
    PRIME("Prime"),
    FREE("Free"),
    THIRD_PARTY_SUBSCRIPTION("3PSub"),
    AMAZON_FOR_KIDS("A4K");

    /**
     * These keys are the offer-type strings from the detail-page response and are separate from
     * the persistence names. For example, "PRIME_SUBSCRIPTION" maps to PRIME, whose persisted name
     * is "Prime".
     */
    private static final String DETAIL_PAGE_ATF_PARSED_OFFER_TYPE_FREE = "FREE";
    private static final String DETAIL_PAGE_ATF_PARSED_TYPE_PURCHASE = "PURCHASE";
    private static final String DETAIL_PAGE_ATF_PARSED_TYPE_RENTAL = "RENTAL";
    private static final String DETAIL_PAGE_ATF_PARSED_TYPE_PRIME_SUBSCRIPTION = "PRIME_SUBSCRIPTION";
    private static final String DETAIL_PAGE_ATF_PARSED_TYPE_THIRD_PARTY_SUBSCRIPTION = "THIRD_PARTY_SUBSCRIPTION";
    private static final String DETAIL_PAGE_ATF_PARSED_TYPE_AMAZON_FOR_KIDS = "A4K_SUBSCRIPTION";
    /**
     * ImmutableMap's builder rejects a duplicate key, which would fail class initialisation.
     */
    private static final ImmutableMap<String, UserDownloadType> DETAIL_PAGE_ATF_PARSED_TYPE_MAPPING =
            ImmutableMap.<String, UserDownloadType>builder()
            .put(DETAIL_PAGE_ATF_PARSED_TYPE_PURCHASE, UserDownloadType.PURCHASE)
            .put(DETAIL_PAGE_ATF_PARSED_TYPE_RENTAL, UserDownloadType.RENTAL)
            .put(DETAIL_PAGE_ATF_PARSED_TYPE_PRIME_SUBSCRIPTION, UserDownloadType.PRIME)
            .put(DETAIL_PAGE_ATF_PARSED_OFFER_TYPE_FREE, UserDownloadType.FREE)
            .put(DETAIL_PAGE_ATF_PARSED_TYPE_THIRD_PARTY_SUBSCRIPTION, UserDownloadType.THIRD_PARTY_SUBSCRIPTION)
            .put(DETAIL_PAGE_ATF_PARSED_TYPE_AMAZON_FOR_KIDS, UserDownloadType.AMAZON_FOR_KIDS)
            .build();


    private final String mPersistenceName;

    /**
     * Constructor.
     * @param persistenceName Name by which this UserDownloadType is stored in the UserDownload.
     */
    UserDownloadType(@Nonnull final String persistenceName) {
        mPersistenceName = Preconditions.checkNotNull(persistenceName, "persistenceName");
    }

    /**
     * Returns the {@link UserDownloadType} as it is represented in a persisted form.
     *
     * @return the {@link UserDownloadType} in persisted form
     */
    @Nonnull
    public String getPersistenceName() {
        return mPersistenceName;
    }

    @Nonnull
    @Override
    public String toReportableString() {
        return getPersistenceName();
    }

    /**
     * Returns a {@link UserDownloadType} that corresponds to the stored (persisted) name.
     *
     * @param persistenceNameToCheck the persistence name to map to a {@link UserDownloadType}
     * @return the corresponding {@link UserDownloadType}, or {@link UserDownloadType#PURCHASE} if none matches.
     */
    @Nonnull
    public static UserDownloadType fromPersistenceName(@Nonnull final String persistenceNameToCheck) {
        Preconditions.checkNotNull(persistenceNameToCheck, "persistenceName");

        // Exact, case-sensitive lookup, so "purchase" does not match "Purchase". An unmatched name
        // is logged as an error and yields PURCHASE rather than throwing, unlike the detail-page
        // lookup.
        for (UserDownloadType userDownloadType : UserDownloadType.values()) {
            if (userDownloadType.getPersistenceName().equals(persistenceNameToCheck)) {
                return userDownloadType;
            }
        }

        DLog.errorf("DownloadStatus corresponding to persistenceName %s was not found returning %s", persistenceNameToCheck, UserDownloadType.PURCHASE);
        return UserDownloadType.PURCHASE;
    }

    /**
     * Returns a {@link UserDownloadType} that corresponds to the value found in DetailPageATFService response.
     *
     * @param atfParsedOfferTypeToCheck the offer type from the ATF request to map to a {@link UserDownloadType}
     * @return the corresponding {@link UserDownloadType}
     * @throws DownloadActionException Thrown if requested type does not match any known types
     */
    @Nonnull
    public static UserDownloadType fromDetailPageATFServiceResponse(@Nonnull final String atfParsedOfferTypeToCheck)
            throws DownloadActionException {
        Preconditions.checkNotNull(atfParsedOfferTypeToCheck, "type");
        // Unknown offer types throw the checked DownloadActionException instead of falling back to
        // a default.
        if (DETAIL_PAGE_ATF_PARSED_TYPE_MAPPING.containsKey(atfParsedOfferTypeToCheck)) {
            return DETAIL_PAGE_ATF_PARSED_TYPE_MAPPING.get(atfParsedOfferTypeToCheck);
        } else {
            throw new DownloadActionException("Requested UserDownloadType does not match any known types");
        }
    }

    /**
     * Tests if the given {@link UserDownloadType} is purchase.
     *
     * @param userDownloadType The {@link UserDownloadType} to test.
     * @return True if the {@link UserDownloadType} is purchase. Otherwise, returns false.
     */
    public static boolean isPurchase(@Nullable final UserDownloadType userDownloadType) {
        // These helpers accept null and return false for it.
        return userDownloadType == UserDownloadType.PURCHASE;
    }

    /**
     * Tests if the given {@link UserDownloadType} is rental.
     *
     * @param userDownloadType The {@link UserDownloadType} to test.
     * @return True if the {@link UserDownloadType} is rental. Otherwise, returns false.
     */
    public static boolean isRental(@Nullable final UserDownloadType userDownloadType) {
        return userDownloadType == UserDownloadType.RENTAL;
    }

    /**
     * Tests if the given {@link UserDownloadType} is prime.
     *
     * @param userDownloadType The {@link UserDownloadType} to test.
     * @return True if the {@link UserDownloadType} is prime. Otherwise, returns false.
     */
    public static boolean isPrime(@Nullable final UserDownloadType userDownloadType) {
        return userDownloadType == UserDownloadType.PRIME;
    }

    /**
     * Tests if the given {@link UserDownloadType} is free.
     *
     * @param userDownloadType The {@link UserDownloadType} to test.
     * @return True if the {@link UserDownloadType} is free. Otherwise, returns false.
     */
    public static boolean isFree(@Nullable final UserDownloadType userDownloadType) {
        return userDownloadType == UserDownloadType.FREE;
    }

    /**
     * Tests if the given {@link UserDownloadType} is 3p Subscription.
     *
     * @param userDownloadType The {@link UserDownloadType} to test.
     * @return True if the {@link UserDownloadType} is 3p Subscription. Otherwise, returns false.
     */
    public static boolean is3PSub(@Nullable final UserDownloadType userDownloadType) {
        return userDownloadType == UserDownloadType.THIRD_PARTY_SUBSCRIPTION;
    }

    /**
     * Tests if the given {@link UserDownloadType} is Amazon for Kids.
     *
     * @param userDownloadType The {@link UserDownloadType} to test.
     * @return True if the {@link UserDownloadType} is Amazon for Kids Subscription. Otherwise, returns false.
     */
    public static boolean isAmazonForKids(@Nullable final UserDownloadType userDownloadType) {
        return userDownloadType == UserDownloadType.AMAZON_FOR_KIDS;
    }
}
