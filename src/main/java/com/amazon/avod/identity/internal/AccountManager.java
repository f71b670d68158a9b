package com.amazon.avod.identity.internal;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.amazon.avod.identity.AVODMAPInit;
import com.amazon.avod.identity.IdentityCallbacks;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.amazon.identity.auth.device.api.Callback;
import com.amazon.identity.auth.device.api.CustomerAttributeStore;
import com.amazon.identity.auth.device.api.MAPAccountManager;
import com.amazon.identity.auth.device.api.MAPCallbackErrorException;
import com.amazon.identity.auth.device.api.MAPFuture;
import com.amazon.identity.auth.device.api.MultipleAccountManager;
import com.amazon.identity.auth.device.api.SigninOption;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Wrapper class for low-level MAP interaction.
 */
public class AccountManager {
    // Profile ID of the device owner, used to look up the device's primary account.
    private static final int DEVICE_OWNER_ANDROID_ID = 0;

    private final InitializationLatch mInitializationLatch;

    /** Lazily created {@link MultipleAccountManager}. */
    private Supplier<MultipleAccountManager> mMultipleAccountManager;
    /** Lazily created {@link MAPAccountManager}. */
    private Supplier<MAPAccountManager> mMAPAccountManager;
    /**
     * Lazily created and cached
     * {@link com.amazon.identity.auth.device.api.MultipleAccountManager.PackageMappingType} for this package.
     */
    private Supplier<MultipleAccountManager.PackageMappingType> mPackageMappingType;

    /**
     * Supplies the registration options for third party sign-in.
     */
    private ThirdPartyAccountManager mThirdPartyAccountManager;

    /**
     * Application context used to create the MAP objects.
     */
    private Context mAppContext;

    /** Creates an account manager with its default dependencies. */
    public AccountManager() {
        this(new InitializationLatch("AccountManager"), new ThirdPartyAccountManager());
    }

    /** Constructor allowing the dependencies to be supplied. */
    AccountManager(@Nonnull final InitializationLatch initializationLatch,
                   @Nonnull final ThirdPartyAccountManager thirdPartyAccountManager) {
        mInitializationLatch = Preconditions.checkNotNull(initializationLatch, "initializationLatch");
        mThirdPartyAccountManager = Preconditions.checkNotNull(thirdPartyAccountManager, "thirdPartyAccountManager");
    }

    /** Handles initialization with Android context. */
    public void initialize(@Nonnull final Context appContext) {
        // complete() below is reached only after all three suppliers are assigned. No MAP object
        // is built during initialize itself.
        mInitializationLatch.start(120, TimeUnit.SECONDS);

        mAppContext = Preconditions.checkNotNull(appContext, "context");

        // The MAP objects are created lazily on first use; each waits for MAP to be initialized first.
        mMAPAccountManager = Suppliers.memoize(new Supplier<MAPAccountManager>() {
            @Override
            public MAPAccountManager get() {
                AVODMAPInit.getInstance().initializeAndWaitUninterruptibly();
                final TraceKey managerTrace =
                    Profiler.beginTrace(Profiler.TraceLevel.INFO, "AccountManager:MAPAccountManager");
                final MAPAccountManager manager = new MAPAccountManager(mAppContext);
                Profiler.endTrace(managerTrace);
                return manager;
            }
        });
        mMultipleAccountManager = Suppliers.memoize(new Supplier<MultipleAccountManager>() {
            @Override
            public MultipleAccountManager get() {
                AVODMAPInit.getInstance().initializeAndWaitUninterruptibly();
                final TraceKey multipleTrace =
                    Profiler.beginTrace(Profiler.TraceLevel.INFO, "AccountManager:MultipleAccountManager");
                final MultipleAccountManager manager = new MultipleAccountManager(mAppContext);
                Profiler.endTrace(multipleTrace);
                return manager;
            }
        });
        mPackageMappingType = Suppliers.memoize(new Supplier<MultipleAccountManager.PackageMappingType>() {
            @Override
            public MultipleAccountManager.PackageMappingType get() {
                AVODMAPInit.getInstance().initializeAndWaitUninterruptibly();
                final TraceKey multipleTrace =
                        Profiler.beginTrace(Profiler.TraceLevel.INFO, "AccountManager:MultipleAccountManager");
                final MultipleAccountManager.PackageMappingType type =
                        MultipleAccountManager.PackageMappingType.createCurrentPackageMapping(mAppContext);
                Profiler.endTrace(multipleTrace);
                return type;
            }
        });

        mInitializationLatch.complete();
    }

    /** @see com.amazon.identity.auth.device.api.MultipleAccountManager#getAccountForMapping
     * @return The account ID mapped to this package or null if there is none. */
    @Nullable
    public String getPackagePrimaryAccountId() {
        // The first call on a thread that reaches mMultipleAccountManager.get() may block while
        // MAP initializes.
        mInitializationLatch.checkInitialized();
        final TraceKey traceId = Profiler.beginTrace(
                Profiler.TraceLevel.DEBUG,
                "AccountManager:getPackagePrimaryAccountId");
        final String accountID =
            mMultipleAccountManager.get().getAccountForMapping(mPackageMappingType.get(),
                    new MultipleAccountManager.PrimaryUserMappingType());
        Profiler.endTrace(traceId);
        // An empty ID is turned into null, so callers have one value that means no account.
        return Strings.emptyToNull(accountID);
    }

    /** @see com.amazon.identity.auth.device.api.MAPAccountManager#getAccount
     *  @return The account ID for a device account or null if one is not registered. */
    @Nullable
    public String getAccountID() {
        mInitializationLatch.checkInitialized();
        final TraceKey traceId = Profiler.beginTrace(
                Profiler.TraceLevel.DEBUG,
                "AccountManager:getAccountID");
        final String accountID = mMAPAccountManager.get().getAccount();
        Profiler.endTrace(traceId);
        return Strings.emptyToNull(accountID);
    }

    /**
     * Gets the Device's Primary account ID.
     * @return An account ID or null.
     */
    @Nullable
    public String getDevicePrimaryAccountId() {
        mInitializationLatch.checkInitialized();
        final TraceKey traceId = Profiler.beginTrace(
                Profiler.TraceLevel.DEBUG,
                "AccountManager:getPrimaryAccountID");
        // Looks up the primary account mapped to the device owner's profile (0), not to this
        // package.
        final MultipleAccountManager.PrimaryUserMappingType mappingType = MultipleAccountManager.PrimaryUserMappingType.createPrimaryMappingForProfile(DEVICE_OWNER_ANDROID_ID);
        final String primaryAccountId = mMultipleAccountManager.get().getAccountForMapping(mappingType);
        Profiler.endTrace(traceId);
        return Strings.emptyToNull(primaryAccountId);
    }

    /**
     * Gets all of the non-empty registered account IDs on the device.
     */
    public ImmutableSet<String> getAllRegisteredAccountIds() {
        mInitializationLatch.checkInitialized();
        final Set<String> accountIds = mMAPAccountManager.get().getAccounts();
        // A null set from MAP becomes an empty set, and null or empty IDs are dropped. Sets.filter
        // returns a live view, so copyOf snapshots it.
        return accountIds == null ? ImmutableSet.<String>of() : ImmutableSet.copyOf(Sets.filter(accountIds, NON_EMPTY));
    }

    /**
     * A {@link Predicate} that accepts non-null, non-empty strings.
     */
    private static final Predicate<String> NON_EMPTY = new Predicate<String>() {
        @Override
        public boolean apply(@Nullable final String input) {
            return !Strings.isNullOrEmpty(input);
        }
    };

    /**
     * Prompts the user to sign in to an account, added as a secondary account.
     * @param activity The activity which will be used to launch the MAP UI.
     * @param showThirdPartyOptions Whether third party registration options should be added
     *                              and the webview sign-in used.
     * @param callback The callback that will be invoked once the registration has completed.
     */
    public void registerAccountWithUI(@Nonnull final Activity activity, final boolean showThirdPartyOptions, @Nullable final Callback callback) {
        Preconditions.checkNotNull(activity, "activity");
        mInitializationLatch.checkInitialized();

        final Bundle options = new Bundle();
        final SigninOption signinOption;
        // Third-party registration options are only sent with the webview sign-in. The MyAccount
        // path gets none of them.
        if (showThirdPartyOptions) {
            options.putAll(mThirdPartyAccountManager.createRegistrationOptionsBundleFor3P());
            signinOption = SigninOption.WebviewSignin;
        } else {
            signinOption = SigninOption.MyAccountSignin;
        }
        // Set on both paths, so every account registered here is added as secondary.
        options.putBoolean("com.amazon.dcp.sso.AddAccount.options.AddAsSecondary", true);
        mMAPAccountManager.get().registerAccountWithUI(activity, signinOption, options, callback);
    }

    /**
     * Deregisters the account with the given ID.
     * @param directedId The ID of the account to be deregistered.
     * @param callback The optional callback that will be invoked once the MAP deregistration
     * process has completed.
     */
    public void deregisterAccountForID(@Nonnull final String directedId, @Nullable final Callback callback) {
        Preconditions.checkNotNull(directedId, "directedId");
        mInitializationLatch.checkInitialized();
        mMAPAccountManager.get().deregisterAccount(directedId, callback);
    }

    /**
     * Prompts the user to confirm his or her credentials.
     * @param directedId The ID of the account whose credentials are confirmed.
     * @param activity The activity used to launch the process.
     * @param callback The callback that will be invoked once the confirmation has completed.
     */
    public void confirmCredentialsWithUI(@Nonnull final String directedId, @Nonnull final Activity activity, @Nullable final Callback callback) {
        Preconditions.checkNotNull(directedId, "directedId");
        Preconditions.checkNotNull(activity, "activity");
        mInitializationLatch.checkInitialized();

        final Bundle options = new Bundle();
        options.putAll(mThirdPartyAccountManager.createRegistrationOptionsBundleFor3P());
        // Identifies the account whose credentials are to be confirmed.
        options.putString("com.amazon.dcp.sso.property.account.acctId", directedId);
        mMAPAccountManager.get().authenticateAccountWithUI(activity, SigninOption.WebviewConfirmCredentials, options, callback);
    }

    /**
     * Prompts the user to recover their account.
     * @param recoverAccountContext The context associated with this call.
     * @param activity The activity used to launch the process.
     * @param callback The callback that will be invoked once the MAP process has completed.
     */
    public void recoverAccountWithUI(@Nonnull final Bundle recoverAccountContext,
                                     @Nonnull final Activity activity,
                                     @Nullable final Callback callback) {
        Preconditions.checkNotNull(recoverAccountContext, "recoverAccountContext");
        Preconditions.checkNotNull(activity, "activity");
        mInitializationLatch.checkInitialized();

        final Bundle registrationOptions = new Bundle();
        registrationOptions.putAll(mThirdPartyAccountManager.createRegistrationOptionsBundleFor3P());
        try {
            // If this MAP method is absent at runtime, a non-null callback gets a
            // RecoverAccountNotSupported error bundle and nothing is thrown. With a null callback
            // the call ends without any signal.
            mMAPAccountManager.get().recoverAccount(activity, recoverAccountContext, registrationOptions, callback);
        } catch (final NoSuchMethodError error) {
            // The MAP version on the device does not support account recovery.
            if (null != callback) {
                callback.onError(IdentityCallbacks.createErrorResult("RecoverAccountNotSupported").getBundle());
            }
        }
    }

    /**
     * Asks MAP to generate a pre-authorized link code for the current account.
     * @param callback The callback that will be invoked with the result.
     */
    public void generatePreAuthorizedLinkCode(@Nonnull final Callback callback) {
        Preconditions.checkNotNull(callback, "callback");
        mInitializationLatch.checkInitialized();

        final Bundle options = new Bundle();
        // The code is generated for the current account.
        final String myId = mMAPAccountManager.get().getAccount();
        // Unlike getAccountID, this ID is not passed through emptyToNull, so whatever getAccount
        // returns is put in the options unchanged.
        options.putString("com.amazon.dcp.sso.property.account.acctId", myId);
        mMAPAccountManager.get().generatePreAuthorizedLinkCode(options, callback);
    }

    /**
     * Maps the given account to this package.
     * @param newAccountId New account ID for the updated mapping
     * @return Whether the mapping was successful or not.
     */
    public boolean setAccountMappings(@Nonnull final String newAccountId) {
        // There is no latch check here; the supplier fields stay null until initialize() has run.
        Preconditions.checkNotNull(newAccountId, "newAccountId");
        final MultipleAccountManager multipleAccountManager = mMultipleAccountManager.get();
        return multipleAccountManager.setAccountMappings(newAccountId, mPackageMappingType.get());
    }

    /**
     * Gets the Customer Name.
     * @param currentAccountId The account whose name is looked up.
     * @return The account's name or null.
     */
    public String getCustomerName(@Nullable final String currentAccountId) {
        if (currentAccountId == null) {
            DLog.logf("Cached account id is null");
            return null;
        }

        // Requires initialize() to have set mAppContext.
        final MAPFuture<Bundle> attributeFuture = CustomerAttributeStore.getInstance(mAppContext)
                .getAttribute(currentAccountId, "com.amazon.dcp.sso.property.username", (Callback) null);
        try {
            // Blocks the calling thread until MAP answers, with no timeout. MAP errors,
            // interruption and execution failures are logged and end in null.
            final Bundle result = attributeFuture.get();
            return CustomerAttributeStore.getValueOrAttributeDefault(result);
        } catch (final MAPCallbackErrorException | InterruptedException | ExecutionException e) {
            DLog.exceptionf(e, "Failed to get customer name.");
        }
        return null;
    }
}
