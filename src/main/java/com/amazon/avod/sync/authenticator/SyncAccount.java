package com.amazon.avod.sync.authenticator;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.amazon.avod.core.InitializationErrorCode;
import com.amazon.avod.core.InitializationException;
import com.amazon.avod.framework.R;
import com.amazon.avod.identity.AndroidIdentity;
import com.amazon.avod.media.framework.MediaSystemSharedDependencies;
import com.amazon.avod.playback.capability.DeviceIdentity;
import com.amazon.avod.sync.SyncServiceConfig;
import com.amazon.avod.util.DLog;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Provides account information required by SyncFramework.
 */
public class SyncAccount {
    /**
     * Default name of a Sync Account.
     */
    private static final String ACCOUNT_NAME = "Amazon Video Sync";

    /**
     * The regex pattern used to parse account names.
     */
    private static final String ACCOUNT_NAME_REGEX = String.format("^%s( [0-9]{1,2})?$",
            ACCOUNT_NAME);

    /**
     * The previous and now deprecated name (regex) of Sync accounts. Defined to compare and delete older accounts.
     */
    private static final String PREVIOUS_ACCOUNT_NAME_REGEX = "^InstantVideoSync:[0-9]{1,2}$";
    
    /**
     * {@link Pattern} corresponding to the {@link #ACCOUNT_NAME_REGEX}.
     */
    private static final Pattern ACCOUNT_NAME_PATTERN = Pattern.compile(ACCOUNT_NAME_REGEX);

    /**
     * {@link Pattern} corresponding to the {@link #PREVIOUS_ACCOUNT_NAME_REGEX}.
     */
    private static final Pattern PREVIOUS_ACCOUNT_NAME_PATTERN = Pattern.compile(PREVIOUS_ACCOUNT_NAME_REGEX);

    /**
     * Type of account to be used when registering Amazon Video Authenticator.
     */
    private static final int ACCOUNT_TYPE_ID = R.string.account_type;

    /**
     * Max number of account names tried when creating a sync account.
     */
    private static final int MAX_ACCOUNT_NUMBER = 10;
    
    private final SyncServiceConfig mSyncServiceConfig;

    private final DeviceIdentity mDeviceProperties;
    
    private final AndroidIdentity mIdentity;

    /**
     * Guards mAccount. Every read and write of mAccount in this class happens inside a block
     * synchronized on this lock, and the private helpers below rely on their callers holding it.
     */
    private final Object mAccountLock = new Object();
    
    @Nullable
    private Account mAccount;

    /**
     * Used only by Holder to build the shared instance from the process-wide singletons.
     */
    private SyncAccount() {
        this(MediaSystemSharedDependencies.getInstance().getIdentity(), MediaSystemSharedDependencies.getInstance().getDeviceIdentity(),
                SyncServiceConfig.getInstance());
    }

    /**
     * Package-private so dependencies can be supplied directly; a null argument fails with
     * NullPointerException.
     */
    SyncAccount(@Nonnull final AndroidIdentity identity,
                @Nonnull final DeviceIdentity deviceProperties,
                @Nonnull final SyncServiceConfig syncServiceConfig) {
        mIdentity = Preconditions.checkNotNull(identity, "identity");
        mDeviceProperties = Preconditions.checkNotNull(deviceProperties, "deviceProperties");
        mSyncServiceConfig = Preconditions.checkNotNull(syncServiceConfig, "syncServiceConfig");
    }

    /**
     * @return The shared instance of {@link SyncAccount}.
     */
    public static SyncAccount getInstance() {
        // Holder is initialized on the first call, so the instance is created lazily, and JVM
        // class initialization makes that creation happen once.
        return Holder.INSTANCE;
    }

    /**
     * @return The currently used SyncAccount or null if none exists.
     */
    @Nullable
    public Account getAccount() {
        synchronized (mAccountLock) {
            return mAccount;
        }
    }

    /**
     * Sets up the Amazon Video SyncAccount when a user is signed in, or removes all sync accounts
     * when no user is present.
     * 
     * @param context The Android application context.
     * @return The current sync account, or null if none exists.
     */
    @Nullable
    public Account refreshAccount(@Nonnull final Context context) throws InitializationException {
        Preconditions.checkNotNull(context, "context");

        synchronized (mAccountLock) {
            // A sync account is set up only while a user is signed in. On a third-party device an
            // inactive sync user skips creation and leaves any cached account as it was.
            if (mIdentity.getHouseholdInfo().getCurrentUser().isPresent()) {
                if (mDeviceProperties.isThirdParty()) {
                    if (mSyncServiceConfig.isActiveUser()) {
                        mAccount = createAccountIfNeededInternal(context, context.getString(ACCOUNT_TYPE_ID));
                    } else {
                        DLog.logf("Sync Framework: inactive user, skip sync account creation");
                    }
                } else {
                    mAccount = createAccountIfNeededInternal(context, context.getString(ACCOUNT_TYPE_ID));
                }
            } else {
                // With no signed-in user, every sync account of this type is removed and the cache
                // is cleared.
                removeAllAccounts(context);
            }

            return mAccount;
        }
    }

    /**
     * Tries to remove all existing Sync Accounts from the device.
     */
    public void removeAllAccounts(@Nonnull final Context context) {
        Preconditions.checkNotNull(context, "context");

        synchronized (mAccountLock) {
            final AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
            // Accounts under both the current and the older naming scheme are removed; accounts of
            // this type with any other name are left alone.
            removeAccounts(accountManager, context.getString(ACCOUNT_TYPE_ID), ACCOUNT_NAME_PATTERN);
            removeAccounts(accountManager, context.getString(ACCOUNT_TYPE_ID), PREVIOUS_ACCOUNT_NAME_PATTERN);

            // Cleared without waiting, since removeAccount is asynchronous and its result is not
            // checked.
            mAccount = null;
        }
    }

    /**
     * Caller must hold mAccountLock. Returns the cached account when there is one; otherwise it
     * never returns null and throws InitializationException instead.
     */
    @Nonnull
    private Account createAccountIfNeededInternal(final Context context, final String accountType) throws InitializationException {
        // If the account has already been cached, return it.
        if (mAccount != null) {
            return mAccount;
        }

        final AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);

        // Remove any sync accounts that still use the older naming scheme. removeAllAccounts can't be used here,
        // since it would also remove accounts with the current naming scheme.
        removeAccounts(accountManager, accountType, PREVIOUS_ACCOUNT_NAME_PATTERN);

        // First, try to reuse an existing account, so that the system-wide account UI works properly.
        final Optional<Account> accountOptional = getAccountInternal(accountManager, accountType);

        if (accountOptional.isPresent()) {
            DLog.logf("Sync Framework: Found sync account %s", accountOptional.get().name);
            return accountOptional.get();
        } else {
            // Tries "Amazon Video Sync", then "Amazon Video Sync 1" up to "Amazon Video Sync 9".
            // All ten names match ACCOUNT_NAME_PATTERN, so later lookups and removals find them.
            for (int i = 0; i < MAX_ACCOUNT_NUMBER; i++) {
                // The account names must be unique. 
                final String accountName = (i == 0) ? ACCOUNT_NAME : ACCOUNT_NAME + ' ' + i;
                final Account account = new Account(accountName, accountType);

                /* The account manager will not add a new account if an account with that name
                 * already exists. Therefore no additional checks are needed. */
                if (accountManager.addAccountExplicitly(account, null, null)) {
                    DLog.logf("Sync Framework: Created a sync account %s", accountName);
                    return account;
                }
            }

            // Reached only when addAccountExplicitly rejected all ten names.
            throw new InitializationException(
                    InitializationErrorCode.COULD_NOT_CREATE_SYNC_ACCOUNT,
                    "Failed to get or create Sync Account");
        }
    }

    private void removeAccounts(@Nonnull final AccountManager accountManger,
                                 @Nonnull final String accountType,
                                 @Nonnull final Pattern accountNamePattern) {
        final Account[] existingAccounts = accountManger.getAccountsByType(accountType);

        for (final Account account : existingAccounts) {
            // Both patterns are anchored with ^ and $, so find() succeeds only on a whole-name
            // match; "Amazon Video Sync 100" matches neither.
            if (accountNamePattern.matcher(account.name).find()) {
                DLog.logf("Sync Framework: Attempting to remove account %s", account.name);
                accountManger.removeAccount(account, null, null);
            }
        }
    }

    private Optional<Account> getAccountInternal(@Nonnull final AccountManager accountManger,
                                                 @Nonnull final String accountType) {
        final Account[] existingAccounts = accountManger.getAccountsByType(accountType);

        // An account named exactly ACCOUNT_NAME wins wherever it appears in the list. Otherwise
        // the first numbered match, in the order returned by getAccountsByType, is reused.
        Account recycledSyncAccount = null;

        for (final Account account : existingAccounts) {
            if (account.name.equals(ACCOUNT_NAME)) {
                return Optional.of(account);
            }

            if (recycledSyncAccount == null && ACCOUNT_NAME_PATTERN.matcher(account.name).find()) {
                recycledSyncAccount = account;
            }
        }

        return Optional.fromNullable(recycledSyncAccount);
    }
    
    private static class Holder {
        private static final SyncAccount INSTANCE = new SyncAccount();
    }
}
