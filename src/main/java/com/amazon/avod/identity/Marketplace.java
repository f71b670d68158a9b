/*
 * Stops startup when a user's account pool and marketplace id disagree about being Japanese,
 * unless a server-side flag turns the check off. The one static method reads that flag from a
 * private config object, then compares the two values held in the passed MarketplaceInfo.
 */
package com.amazon.avod.identity;

import amazon.android.config.ConfigurationValue;
import amazon.android.config.ServerConfigBase;

import com.amazon.avod.core.InitializationErrorCode;
import com.amazon.avod.core.InitializationException;
import com.google.common.base.Strings;

import javax.annotation.Nonnull;

/**
 * Legacy marketplace checks for the user's account pool and marketplace.
 */
@Deprecated
public class Marketplace {
    private Marketplace() { /* Empty */ }

    private static final String CHILD_ACCOUNT_POOL = "ChildAccountPool";

    private static final LegacyMarketplaceConfig LEGACY_CONFIG = new LegacyMarketplaceConfig();
    private static final String JP_MARKETPLACE_ID = "A1VC38T7YXB528";
    private static final String JP_ACCOUNT_POOL = "AmazonJP";

    public static void checkJpAccountPoolPfmMatch(@Nonnull final Users.MarketplaceInfo marketplaceInfo) throws InitializationException {
        if (!LEGACY_CONFIG.isJpMismatchCheckEnabled()) {
            return;
        }

        // Compares two booleans, so this is true when both values are the JP ones or neither is;
        // for example pool "amazonjp" (case is ignored) with a different marketplace id gives true
        // == false, a mismatch.
        final boolean accountMatchesPfm = JP_ACCOUNT_POOL.equalsIgnoreCase(marketplaceInfo.mAccountPool)
                == JP_MARKETPLACE_ID.equals(marketplaceInfo.mPfmId);
        // A null or empty account pool, or the child pool, never throws, even when the marketplace
        // id is the JP one.
        if (!Strings.isNullOrEmpty(marketplaceInfo.mAccountPool) && !accountMatchesPfm
                && !CHILD_ACCOUNT_POOL.equals(marketplaceInfo.mAccountPool)) {
            throw new InitializationException(InitializationErrorCode.UNKNOWN_MARKETPLACE_FOR_USER,
                    String.format("Account pool mismatch! AccountPool is %s; PfmId is %s", marketplaceInfo.mAccountPool, marketplaceInfo.mPfmId));
        }
    }

    private static class LegacyMarketplaceConfig extends ServerConfigBase {
        /**
         * Defaults to true, so the check runs unless server config sets it to false.
         */
        private final ConfigurationValue<Boolean> mIsJpMismatchCheckEnabled =
                newBooleanConfigValue("isJpMismatchCheckEnabled", true);


        public boolean isJpMismatchCheckEnabled() {
            return mIsJpMismatchCheckEnabled.getValue();
        }
    }
}
