package com.amazon.avod.identity.internal;

import android.content.Context;
import android.os.Bundle;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.identity.Users;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.amazon.identity.auth.device.api.CustomerAttributeStore;
import com.google.common.base.Strings;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.util.EnumSet;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A class which executes the bare minimal logic in order to retrieve the marketplace (PFM)
 */
public class MarketplaceManagerHelper {
    private static final String US_MARKETPLACE_ID = "ATVPDKIKX0DER";

    /**
     * The marketplace could not be fetched
     */
    public static final Users.MarketplaceInfo COULD_NOT_FETCH_MARKETPLACE = new Users.MarketplaceInfo(null, null);

    //invalid pfm for the unknown accounts
    private static final Users.MarketplaceInfo NOT_LOGGED_IN = new Users.MarketplaceInfo(null, null);

    /**
     * Null, returned as the account pool whenever the pool bundle is missing or reports an error.
     */
    private static final String ACCOUNT_POOL_MISSING = null;

    private final NetworkConnectionManager mNetworkConnectionManager;

    /**
     * Set only by initialize(). The memoized supplier delays CustomerAttributeStore.getInstance
     * until the first lookup.
     */
    private Supplier<CustomerAttributeStore> mCustomerAttributeStore;

    private final InitializationLatch mInitializationLatch = new InitializationLatch(this);

    public MarketplaceManagerHelper(final NetworkConnectionManager networkConnectionManager) {
        mNetworkConnectionManager = networkConnectionManager;
    }

    public void initialize(@Nonnull final Context context) {
        mInitializationLatch.start(30, TimeUnit.SECONDS);

        mCustomerAttributeStore = Suppliers.memoize(new Supplier<CustomerAttributeStore>() {
            @Override
            public CustomerAttributeStore get() {
                return CustomerAttributeStore.getInstance(context);
            }
        });

        // complete() is not in a finally block, unlike PersistenceStore.initialize.
        mInitializationLatch.complete();
    }

    /**
     *
     * @param forceRefresh If you have a data connection available, set this to true
     *                     if you want to refresh the value cached in local storage.
     *                     Setting this to true means a network call will be made, and may block for an extended period of time.
     * @param accountId Specifies the account ID for which you want to know the Marketplace
     * @return The most recently retrieved marketplace from disk, or possibly from the network, if forceRefresh=true
     * Specifying a null or empty accountId will return a marketplace info without values
     * In the case of an error, COULD_NOT_FETCH_MARKETPLACE will be returned
     */
    @Nonnull
    public Users.MarketplaceInfo getRefreshedMarketplace(final boolean forceRefresh, final String accountId) {

        // mCustomerAttributeStore is assigned only in initialize(), so the latch is checked before
        // any lookup.
        mInitializationLatch.checkInitialized();

        // If forceRefresh is set but there is no data connection, this quietly falls back to the
        // local cache.
        if (forceRefresh && mNetworkConnectionManager.hasDataConnection()) {
            return fetchMarketplaceFromMAPUsingNetwork(accountId);
        }
        // Fetch the stale marketplace from MAP.
        return fetchMarketplaceFromMAPUsingLocalCache(accountId);
    }

    private Users.MarketplaceInfo fetchMarketplaceFromMAPUsingLocalCache(final String accountId) {
        // Both a null and an empty account id return NOT_LOGGED_IN, whose values are null, without
        // touching the attribute store.
        if(Strings.isNullOrEmpty(accountId)) {
            DLog.warnf("Account not found, returning unknown marketplace.");
            return NOT_LOGGED_IN;
        } else {
            DLog.devf("Fetching marketplace from MAP, we will use peekAttribute() for fetching.");
        }

        final String stringBundleAccountPool = "com.amazon.dcp.sso.token.device.accountpool";
        final String stringBundleAvMarketplace = "PFM";

        // peekAttribute reads only what is stored locally and makes no network call.
        final Bundle accountPoolBundle = mCustomerAttributeStore.get().peekAttribute(accountId, stringBundleAccountPool);
        final Bundle pfmBundle = mCustomerAttributeStore.get().peekAttribute(accountId, stringBundleAvMarketplace);
        return getMarketplaceAndPfmIdForAccountPoolAndPfmBundle(accountPoolBundle, pfmBundle);
    }

    private Users.MarketplaceInfo fetchMarketplaceFromMAPUsingNetwork(final String accountId) {
        DLog.devf("Fetching marketplace from MAP, we will use getAttribute() for fetching.");
        if(Strings.isNullOrEmpty(accountId)) {
            DLog.warnf("Account not found, returning unknown marketplace.");
            return NOT_LOGGED_IN;
        }
        final String stringBundleAccountPool = "com.amazon.dcp.sso.token.device.accountpool";
        final String stringBundleAvMarketplace = "PFM";

        final Bundle pfmBundle;
        try {
            // Only the PFM is force-refreshed, and the account pool is still peeked from the
            // cache. The get() blocks until the store answers. Any exception, including a failure
            // inside get(), ends in COULD_NOT_FETCH_MARKETPLACE.
            pfmBundle = mCustomerAttributeStore.get().getAttribute(
                    accountId,
                    stringBundleAvMarketplace,
                    null,
                    EnumSet.of(CustomerAttributeStore.GetAttributeOptions.ForceRefresh)).get();
            final Bundle accountPoolBundle = mCustomerAttributeStore.get().peekAttribute(accountId, stringBundleAccountPool);
            return getMarketplaceAndPfmIdForAccountPoolAndPfmBundle(accountPoolBundle, pfmBundle);
        } catch (Exception e) {
            return MarketplaceManagerHelper.COULD_NOT_FETCH_MARKETPLACE;
        }
    }

    /**
     * The checks run in this order: no PFM bundle, then an empty PFM id, then an error key in the
     * PFM bundle. Each one gives COULD_NOT_FETCH_MARKETPLACE. A problem with the account pool only
     * leaves the pool null.
     */
    private static Users.MarketplaceInfo getMarketplaceAndPfmIdForAccountPoolAndPfmBundle(final Bundle accountPoolBundle, final Bundle pfmBundle) {
        if (pfmBundle == null) {
            DLog.warnf("Customer attributes not found, returning unknown marketplace.");
            return COULD_NOT_FETCH_MARKETPLACE;
        }

        String pfmIdStringValue = retrievePfmIdFromBundle(pfmBundle);
        String accountPoolValue = retrieveAccountPoolFromBundle(accountPoolBundle);

        if (Strings.isNullOrEmpty(pfmIdStringValue)) {
            DLog.warnf("null or empty PfmId returned from pfmBundle");
            return COULD_NOT_FETCH_MARKETPLACE;
        }
        /**
         * If the attribute store reports an error for the PFM, no marketplace is provided.
         * An error in the account pool bundle does not stop the lookup.
         */
        if (pfmBundle.containsKey("error_code_key")) {
            DLog.warnf("Error while fetching the customer attributes %s, "
                +"returning unknown marketplace.", pfmBundle.getString("error_message_key"));
            return COULD_NOT_FETCH_MARKETPLACE;
        }

        // The PFM id is already non-empty here. An empty account pool becomes null.
        return new Users.MarketplaceInfo(Strings.emptyToNull(pfmIdStringValue),
                Strings.emptyToNull(accountPoolValue));
    }

    @Nullable
    private static String retrieveAccountPoolFromBundle(final Bundle bundle) {
        if (bundle == null) {
            DLog.warnf("Customer attributes not found, account pool missing.");
            return ACCOUNT_POOL_MISSING;
        } else if (bundle.containsKey("error_code_key")) {
            DLog.warnf(
                    "Error while fetching UNSUPPORTED_MARKETPLACE_DUE_TO_ACCOUNT_POOL_PFM_ID_MISMATCH"
                            + "the account pool %s",
                    bundle.getString("error_message_key"));
            return ACCOUNT_POOL_MISSING;
        } else {
            DLog.warnf("Retrieving account pool from bundle : " + bundle.toString());
            return CustomerAttributeStore.getValueOrAttributeDefault(bundle);
        }

    }

    /**
     * Falls back to the default-value entry when the value entry is null or empty. This can still
     * return null, which the caller handles as an empty id.
     */
    private static String retrievePfmIdFromBundle(@Nonnull final Bundle pfmBundle) {
        final String pfmId = pfmBundle.getString("value_key");
        if (Strings.isNullOrEmpty(pfmId)) {
            return pfmBundle.getString("defaut_value_key");
        }
        return pfmId;
    }
}
