package com.amazon.avod.experiments;

import android.content.Context;
import android.os.Build;

import com.amazon.avod.identity.DeviceProperties;
import com.amazon.avod.identity.HouseholdInfo;
import com.amazon.avod.identity.User;
import com.amazon.avod.metrics.internal.MetricReportingUtils;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.amazon.weblab.mobile.IMobileWeblab;
import com.amazon.weblab.mobile.IMobileWeblabClient;
import com.amazon.weblab.mobile.MobileWeblabClientFactory;
import com.amazon.weblab.mobile.settings.MobileWeblabClientAttributes;
import com.amazon.weblab.mobile.settings.MobileWeblabOS;
import com.amazon.weblab.mobile.settings.MobileWeblabRuntimeConfiguration;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.math.BigInteger;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Class responsible for managing weblab sessions.
 * This class will hold a weblab client instance for Android Video and the relevant weblabs list for the app.
 */
public class MobileWeblabManager {

    /**
     * This is the client ID for this instance of the mobile weblab client.
     */
    private static String CLIENT_ID = "DEFAULT";

    /**
     * Started at the top of initialize and completed only at its end, so isInitialized stays false
     * while the configuration and attributes are being built. It also stays false if any of those
     * steps throws.
     */
    private final InitializationLatch mInitLatch = new InitializationLatch(this);
    private final DeviceProperties mDeviceProperties;
    // Mobile weblab client object instance that will be used to get experiment values and handle reporting events
    private IMobileWeblabClient mMobileWeblabClient;
    // Remember last client created so we can use it on user change.
    private MobileWeblabClientAttributes mClientAttributes;
    /**
     * Guards mMobileWeblabClient. Both the create-or-update path and every read of the client take
     * this lock.
     */
    private final Object mMobileWeblabClientLock = new Object();
    private MobileWeblabRuntimeConfiguration mRuntimeConfiguration;
    private Context mContext;

    // Instantiates a new Weblab manager; should only ever be called by the singleton Holder
    MobileWeblabManager(@Nonnull final DeviceProperties deviceProperties) {
        this.mDeviceProperties = Preconditions.checkNotNull(deviceProperties, "deviceProperties");
    }

    /**
     * Get a reference to the MobileWeblabManager singleton.
     *
     * @return the shared {@link MobileWeblabManager}
     */
    public static MobileWeblabManager getInstance() {
        return MobileWeblabManager.Holder.INSTANCE;
    }

    /**
     * Initializes the MobileWeblabManager. This blocks until the device properties are initialized
     * and should not be called on the main thread. The IMobileWeblabClient for this session is only
     * created if both an account ID and a marketplace ID are given; otherwise a later call to
     * {@link #reinitialize} is needed before {@link #isSupportedAndInitialized} returns true.
     *
     * @param context            the context used to get the filepath for the weblab framework.
     * @param mobileWeblabs      the key-value map for all the weblabs
     * @param accountId          the account ID of the signed in user or null if no one is signed in with this device
     * @param keystoneMarketplaceId     the marketplace Id associated with this device or null if no one is signed in with this device
     */
    public void initialize(@Nonnull final Context context,
                           @Nonnull final ImmutableMap<String, MobileWeblab> mobileWeblabs,
                           @Nullable final String accountId,
                           @Nullable final String keystoneMarketplaceId) {

        mInitLatch.start(120, TimeUnit.SECONDS);
        // Blocks the calling thread until device properties are ready, because the app version
        // read below depends on them.
        mDeviceProperties.waitOnInitialized();

        mContext = Preconditions.checkNotNull(context, "context");

        // Weblab cache and config files live in the app-private "weblab" directory, and its
        // absolute path seeds the runtime configuration.
        final File rootFolder = context.getDir("weblab", Context.MODE_PRIVATE);
        final String sysDirPath = rootFolder.getAbsolutePath();

        // Initialize the runtime configuration: user defined path for weblab cache and other config files.
        // This should be done prior to creating the actual weblab client.
        mRuntimeConfiguration = new MobileWeblabRuntimeConfiguration(sysDirPath);
        mRuntimeConfiguration.setUpdateAtInitEnabled(false);

        // Create the client attributes that will be used when creating the weblab client.
        final String clientVersion = MetricReportingUtils.getAvodBuildName(context);
        final String applicationVersion = Integer.toString(mDeviceProperties.getAppVersion());
        final String osVersion = Integer.toString(android.os.Build.VERSION.SDK_INT);

        mClientAttributes = new MobileWeblabClientAttributes(
                CLIENT_ID,
                clientVersion,
                applicationVersion,
                MobileWeblabOS.ANDROID,
                osVersion);

        // Every known weblab is registered on the attributes with a fallback treatment before any
        // client exists. Any client later built from these attributes carries the same list.
        for (MobileWeblab mobileWeblab : mobileWeblabs.values()) {
            final String name = mobileWeblab.getName();
            // Example: a default treatment value of "C" is registered as "C_Default".
            final String defaultTreatment = mobileWeblab.getDefaultTreatment().getValue() + "_Default";
            mClientAttributes.addWeblab(name, defaultTreatment);
        }

        // With a null account or marketplace ID no client is created here, yet the latch still
        // completes. isSupportedAndInitialized then returns false until reinitialize supplies both
        // IDs.
        createOrUpdateClient(accountId, keystoneMarketplaceId);
        mInitLatch.complete();
    }

    /**
     * Reinitializes the MobileWeblabManager. If the mMobileWeblabClient is null, previous call to
     * createOrUpdateClient did not create it, so we'll attempt to create it again.
     */
    public void reinitialize(
            @Nonnull final HouseholdInfo householdInfo) {
        // Requires initialize to have finished, since creating a client reuses the attributes,
        // runtime configuration and context it stored.
        mInitLatch.checkInitialized();
        final User currentUser = householdInfo.getCurrentUser().orNull();
        final String keystoneMarketplaceId = householdInfo.getAvMarketplace().orNull();
        final String accountId = (currentUser == null) ? null : currentUser.getAccountId();

        createOrUpdateClient(accountId, keystoneMarketplaceId);
    }

    // Creates or updates the mobile weblab client
    private void createOrUpdateClient(final String accountId, final String keystoneMarketplaceId) {
        // The null check, the creation and the update all happen under the lock, so two concurrent
        // calls can't both create a client.
        synchronized (mMobileWeblabClientLock) {
            // Missing IDs never clear the client, so an existing client keeps the previous account
            // and session.
            if (accountId == null || keystoneMarketplaceId == null) {
                DLog.logf("MobileWeblab: not supported for %s/%s; leaving as is",
                        keystoneMarketplaceId,
                        DLog.maskString(accountId));
                return;
            }
            if (mMobileWeblabClient == null) {
                DLog.logf("MobileWeblab: creating client for %s/%s",
                        keystoneMarketplaceId,
                        DLog.maskString(accountId));
                mMobileWeblabClient = MobileWeblabClientFactory.createMobileWeblabClient(
                        mClientAttributes,
                        mRuntimeConfiguration,
                        generateSessionId(accountId),
                        keystoneMarketplaceId,
                        accountId,
                        mContext);
            } else {
                DLog.logf("MobileWeblab: updating client for %s/%s",
                        keystoneMarketplaceId,
                        DLog.maskString(accountId));
                // The session ID is regenerated from the new account so it matches the directed ID
                // set next.
                mMobileWeblabClient.setSessionAndMarketplaceId(generateSessionId(accountId), keystoneMarketplaceId);
                mMobileWeblabClient.setDirectedId(accountId);
            }
        }
    }

    @Nullable
    private IMobileWeblabClient getMobileWeblabClient() {
        // Read under the same lock as the write, so callers see a client that another thread has
        // published.
        synchronized (mMobileWeblabClientLock) {
            return mMobileWeblabClient;
        }
    }

    /**
     * Returns in a non-blocking way whether {@link #initialize} has been called.
     *
     * @return true if the initialization latch has been completed
     */
    public boolean isInitialized() {
        return mInitLatch.isInitialized();
    }

    /**
     * Blocks until initialization is complete, which in turn blocks until {@link #initialize} has
     * been called and returned successfully.  Does not restore interrupted status.
     */
    public void waitOnInitializationUninterruptibly() {
        mInitLatch.waitOnInitializationUninterruptibly();
    }

    /**
     * Gets the weblab for the given experiment name.
     *
     * @param experimentName The name of the experiment
     * @return an Optional weblab if a weblab client exists, absent otherwise.
     */
    @Nonnull
    Optional<IMobileWeblab> getWeblab(@Nonnull final String experimentName) {
        Preconditions.checkNotNull(experimentName, "experiment");
        mInitLatch.checkInitialized();
        IMobileWeblabClient mobileWeblabClient = getMobileWeblabClient();
        // Absent until an account ID and a marketplace ID have both been supplied in the same
        // call.
        if (mobileWeblabClient == null) {
            return Optional.absent();
        }
        return Optional.of(mobileWeblabClient.getWeblab(experimentName));
    }

    /**
     * Checks whether the weblab framework has been properly initialized.
     *
     * @return true if initialization has been done and a weblab client has been created, false otherwise
     */
    public boolean isSupportedAndInitialized() {
        return mInitLatch.isInitialized()
                && getMobileWeblabClient() != null;
    }

    // Generates a new unique ID for use as session ID in the mobile weblab client.
    // The mobile weblab session id must follow the format "111-1234567-1234567".
    private String generateSessionId(final String accountId) {
        // Only reached with a non-null accountId, because createOrUpdateClient returns early on
        // null. Example: "a.b" becomes "ab", which is 10*36+11 = 371 in base 10. That is padded to
        // "00000000000000371" and split into "000-0000000-0000371". A decimal value longer than 17
        // digits keeps only its last 17.
        try {
            // Remove the dots ("." char) from the account ID.
            final String intAccountId = accountId.replaceAll("\\.", "");
            // Convert from base 36 to base 10.
            BigInteger bi = new BigInteger(intAccountId, 36);
            final String intAccountIdConverted = bi.toString(10);
            // Building string using 17 characters after stripping any extra to the left.
            final String intAccountIdStripedAndPadded =
                    intAccountIdConverted.substring(Math.max(0, intAccountIdConverted.length() - 17));
            // Create a default sessionId string
            final StringBuilder sessionIdBuilder = new StringBuilder("00000000000000000");
            // Replace string to the right with the actual string from the current account ID.
            sessionIdBuilder.replace(
                    Math.max(0, sessionIdBuilder.length() - intAccountIdStripedAndPadded.length()),
                    sessionIdBuilder.length(),
                    intAccountIdStripedAndPadded);
            // Inserting the "-" separators.
            sessionIdBuilder.insert(3, '-');
            // Index 11 is counted after the first insertion, so the digit groups come out as 3, 7
            // and 7.
            sessionIdBuilder.insert(11, '-');
            // The string is already 19 characters here, so the substring only pins the length.
            return sessionIdBuilder.substring(0, 19);
        } catch (Exception e) {
            // On exception we return a default value.
            DLog.errorf("MobileWeblab: error while generating the unique sessionID, using a default one.");
            // Any account ID with characters outside base 36 ends up here, so all such accounts
            // share this same session ID.
            return "123-1234567-1234567";
        }
    }

    // Holder for the singleton instance; instance will be safely initialized on first use.
    private static final class Holder {
        /**
         * Created by class initialization on the first getInstance call, which the JVM runs once
         * and thread-safely. DeviceProperties.getInstance is resolved at that moment.
         */
        static final MobileWeblabManager INSTANCE = new MobileWeblabManager(DeviceProperties.getInstance());
    }
}
