package com.amazon.tahoe.react.auth

import android.app.Activity
import android.os.Bundle

import com.amazon.identity.auth.device.api.Callback
import com.amazon.identity.auth.device.api.MAPAccountManager
import com.amazon.identity.auth.device.api.RegistrationType
import com.amazon.identity.auth.device.api.SigninOption
import com.amazon.tahoe.react.log.Logger
import com.amazon.tahoe.react.utils.obfuscateDirectedIds

/**
 * Wrapper for MAPAccountManager and MultipleAccountManager
 */
class AmazonAccountManager(
    private val multipleAccountManagerFacade: MultipleAccountManagerFacade,
    private val mapAccountManager: MAPAccountManager) {

    /**
     * True when there is no primary account or the current account is the primary account.
     */
    val isInParentMode: Boolean
        get() {
            // The primary account is read from the facade on every access and is not cached, so
            // the two reads here can return different values.
            if (primaryAccount == null) {
                return true
            }
            // If a primary account exists, this is false when the current account is null or is a
            // different account.
            return primaryAccount == account
        }

    /**
     * Return current account id
     */
    val account: String?
        get() = mapAccountManager.account


    /**
     * Return primary account id
     */
    val primaryAccount: String?
        get() = multipleAccountManagerFacade.primaryAccount

    /**
     * Check if an account has been registered or not.
     */
    fun isAccountRegistered(account: String): Boolean = mapAccountManager.isAccountRegistered(account)

    /**
     * Register account if not already existed
     */
    fun registerAccount(account: String) {
        // An already registered account is left as is, and no registration options are built for
        // it.
        if (isAccountRegistered(account)) {
            return
        }
        val registrationOptions = getAccountRegistrationOptions(account)
        // This blocks the calling thread until registration finishes. Any failure is logged and
        // not rethrown, so the method returns normally either way.
        val future = mapAccountManager.registerAccount(RegistrationType.REGISTER_DELEGATED_ACCOUNT, registrationOptions, null)
        try {
            future.get()
            Logger.info(TAG, "Successfully register account ${obfuscateDirectedIds(account)}")
        } catch (e: Exception) {
            Logger.error(TAG, "Account registration failed", e)
        }
    }

    /**
     * Deregister the current device
     */
    fun deregisterDevice(callback: Callback) {
        mapAccountManager.deregisterDevice(callback)
    }

    /**
     * Set current account for strict mapping purpose.
     */
    fun setCurrentAccount(account: String) {
        multipleAccountManagerFacade.setPackageMapping(account)
    }

    /**
     * Set current account to primary account for strict mapping purpose.
     */
    fun setCurrentAccountToPrimaryAccount() {
        // If there is no primary account, this does nothing and the existing mapping is kept.
        primaryAccount?.let { multipleAccountManagerFacade.setPackageMapping(it) }
    }

    /**
     * Authenticates the primary account with the given password.
     */
    fun authenticateAccount(activity: Activity,
                            signInOption: SigninOption,
                            password: String,
                            callback: Callback) {
        val authData = Bundle().apply {
            // When there is no primary account, the account id is stored as null.
            putString("com.amazon.dcp.sso.property.account.acctId", primaryAccount)
            putString("password", password)
        }
        val options = Bundle()
        mapAccountManager.authenticateAccount(activity, signInOption, authData, options, callback)
    }

    // Options for registering the account as a secondary account delegated to the primary account
    private fun getAccountRegistrationOptions(account: String): Bundle {
        return Bundle().apply {
            putBoolean("com.amazon.dcp.sso.AddAccount.options.AddAsSecondary", true)
            putString("com.amazon.dcp.sso.property.account.acctId", account)
            // The new account is registered as a secondary account delegated to the primary
            // account. This value is null when there is no primary account.
            putString("com.amazon.dcp.sso.property.account.delegateeaccount", primaryAccount)
            putString("com.amazon.identity.ap.domain", ACCOUNT_AMAZON_DOMAIN)
        }
    }

    companion object {
        val TAG: String = "AmazonAccountManager"
        val ACCOUNT_AMAZON_DOMAIN = "amazon.com"
    }
}
