/*
 * Exposes account operations from Amazon's MAP library to React Native JavaScript as promise-based
 * methods. Each method does one of three things: it reads account state from MAPAccountManager and
 * MultipleAccountManagerFacade and resolves at once; it starts MAP's UI sign-in or deregistration,
 * whose callbacks settle the promise later; or it blocks on MAP's token future for up to
 * TIMEOUT_IN_MS. The id of the last active child is stored in a private SharedPreferences file,
 * which setLastActiveChild, getLastActiveChild and removeChild all share. The marketplace (Pfm)
 * calls hand off to Pfm and resolve with its id.
 */
package com.amazon.tahoe.react.modules

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import com.amazon.identity.auth.device.api.Callback
import com.amazon.identity.auth.device.api.CustomerAttributeStore
import com.amazon.identity.auth.device.api.MAPAccountManager
import com.amazon.identity.auth.device.api.MultipleAccountManager
import com.amazon.identity.auth.device.api.SigninOption
import com.amazon.identity.auth.device.api.TokenKeys
import com.amazon.identity.auth.device.api.TokenManagement
import com.amazon.tahoe.react.application.FreeTimeApplication
import com.amazon.tahoe.react.auth.MultipleAccountManagerFacade
import com.amazon.tahoe.react.log.Logger
import com.amazon.tahoe.react.utils.Pfm
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.util.EnumSet
import java.util.concurrent.TimeUnit

/**
 * ReactNative module that handles user registration and deregistration.
 */
class AmazonAccountManagerBridge(
    private val reactContext: ReactApplicationContext,
    private val mapAccountManager: MAPAccountManager,
    private val multipleAccountManagerFacade: MultipleAccountManagerFacade
) : ReactContextBaseJavaModule(reactContext) {

    /**
     * This fixed string is the name JavaScript uses to look up the module, so changing it breaks
     * every JS caller.
     */
    override fun getName(): String = "AmazonAccountManager"

    @ReactMethod
    fun getAccount(promise: Promise) {
        try {
            // Resolves with whatever MAP reports as the current account, which can be null when no
            // account is registered.
            promise.resolve(mapAccountManager.account)
        } catch (e: Error) {
            Logger.error("Error", "Exception while trying to retrieve directed id: $e")
            promise.reject(e)
        }
    }

    @ReactMethod
    fun signIn(promise: Promise) {
        try {
            Logger.info("Sign in", "Attempting to register new user")
            val registerAccountBundle = Bundle()

            // These options ask MAP to add the signed-in account as a secondary account and to
            // leave the user name field empty.
            registerAccountBundle.putBoolean(
                "com.amazon.dcp.sso.AddAccount.options.AddAsSecondary",
                true
            )

            registerAccountBundle.putBoolean("disable_user_name_pre_population", true)

            val extras = Bundle()
            // These request parameters go to the sign-in web page inside the options bundle, under
            // the request-parameters key.
            extras.putString("openid.assoc_handle", "amzn_device_na")
            extras.putString("pageId", "amzn_device_common_light")
            extras.putString("use_global_authentication", "true")
            registerAccountBundle.putBundle(
                "com.amazon.identity.ap.request.parameters",
                extras
            )

            // The promise is not settled here; exactly one of the callbacks below resolves or
            // rejects it later, after the web sign-in UI finishes.
            mapAccountManager.registerAccountWithUI(
                currentActivity,
                SigninOption.WebviewSignin,
                registerAccountBundle,
                object : Callback {
                    override fun onSuccess(bundle: Bundle) {
                        //
                        // Map the account to this package (directedId => packageName)
                        //
                        val directedId = bundle.getString("com.amazon.dcp.sso.property.account.acctId")

                        // Records a mapping from the new directed id to this package, so this
                        // app's later MAP calls are tied to the account that just signed in.
                        MultipleAccountManager(reactApplicationContext).setAccountMappings(
                            directedId,
                            *arrayOf<MultipleAccountManager.AccountMappingType>(
                                MultipleAccountManager.PackageMappingType(
                                    reactApplicationContext.packageName
                                )
                            )
                        )

                        //
                        // Identify user to adManager
                        //
                        val application = reactContext.applicationContext as FreeTimeApplication
                        // These steps run in order after the mapping, and the promise resolves
                        // only after all of them return.
                        application.amazonAdManager.identifyAmazonUserUsingMAP()
                        // The auth recorder and the video token client are built for the new account.
                        application.kinesisRecorderManager.loginAuthWithAmazon()
                        application.playbackTokenManager.loginAuthWithAmazon()

                        // Return true to indicate success
                        promise.resolve(true)
                    }

                    override fun onError(bundle: Bundle) {
                        Logger.error(
                            "Error",
                            "Registration failed (${bundle.getInt("com.amazon.dcp.sso.ErrorCode")}): " +
                                bundle.getString("com.amazon.dcp.sso.ErrorMessage")
                        )

                        // errorCode 4 is the only case rejected with USER_CANCEL_ERROR_CODE; every
                        // other error rejects with "Registration Failed" and MAP's error code and
                        // message.
                        if (bundle.getInt("errorCode") == 4) {
                            promise.reject(USER_CANCEL_ERROR_CODE, "Registration Cancelled by User")
                        } else {
                            promise.reject(
                                "Registration Failed",
                                "Registration failed (${bundle.getInt("com.amazon.dcp.sso.ErrorCode")}): " +
                                    bundle.getString("com.amazon.dcp.sso.ErrorMessage")
                            )
                        }
                    }
                }
            )
        } catch (e: Exception) {
            // Only exceptions thrown while the call is being set up reach here; failures reported
            // later arrive through onError.
            Logger.error("Error", "Exception while trying to sign in: $e")
            promise.reject(e)
        }
    }

    @ReactMethod
    fun getAccessToken(promise: Promise) {
        try {
            val tokenManager = TokenManagement(reactApplicationContext)
            // Requests this package's access token for MAP's current account; the two null
            // arguments pass no options and no callback, so the result is read from the returned
            // future.
            val promiseAccessToken = tokenManager.getToken(
                mapAccountManager.account,
                TokenKeys.getAccessTokenKeyForPackage(reactApplicationContext.packageName),
                null,
                null
            )

            // Waits at most 10000 ms; a timeout or token failure throws and is turned into a
            // rejection below.
            val tokenData = promiseAccessToken.get(TIMEOUT_IN_MS, TimeUnit.MILLISECONDS)
            promise.resolve(tokenData.getString("value_key"))
        } catch (e: Exception) {
            Logger.error("Error", "Exception while trying to get access token: $e")
            promise.reject(e)
        }
    }

    @ReactMethod
    fun getPrimaryAccountAccessToken(promise: Promise) {
        try {
            val tokenManager = TokenManagement(reactApplicationContext)
            // Same flow as getAccessToken, but the token is for the facade's primary account
            // rather than MAP's current account.
            val promiseAccessToken = tokenManager.getToken(
                multipleAccountManagerFacade.primaryAccount,
                TokenKeys.getAccessTokenKeyForPackage(reactApplicationContext.packageName),
                null,
                null
            )

            val tokenData = promiseAccessToken.get(TIMEOUT_IN_MS, TimeUnit.MILLISECONDS)
            promise.resolve(tokenData.getString("value_key"))
        } catch (e: Exception) {
            Logger.error("Error", "Exception while trying to get access token: $e")
            promise.reject(e)
        }
    }

    @ReactMethod
    fun getPrimaryAccount(promise: Promise) {
        try {
            promise.resolve(multipleAccountManagerFacade.primaryAccount)
        } catch (e: Exception) {
            Logger.error("Error", "Exception while trying to get primary account: $e")
            promise.reject(e)
        }
    }

    @ReactMethod
    fun isAuthenticated(promise: Promise) {
        try {
            // Authenticated means only that a primary account exists; no token is checked.
            promise.resolve(multipleAccountManagerFacade.primaryAccount != null)
        } catch (e: Exception) {
            Logger.error("Error", "Exception while trying to authenticate: $e")
            promise.reject(e)
        }
    }

    @ReactMethod
    fun isPrimaryAccountSet(promise: Promise) {
        try {
            // True only when MAP's current account is non-null and equal to the primary account;
            // two nulls do not count as a match.
            val isPrimaryAccount =
                mapAccountManager.account != null && (multipleAccountManagerFacade.primaryAccount == mapAccountManager.account)

            promise.resolve(isPrimaryAccount)
        } catch (e: Exception) {
            Logger.error("Error", "Exception while trying to authenticate: $e")
            promise.reject(e)
        }
    }

    @ReactMethod
    fun setLastActiveChild(childId: String, promise: Promise) {
        val editor = getPreferences(reactContext).edit()
        editor.putString(LAST_ACTIVE_CHILD_ID_KEY, childId)
        // commit writes synchronously and returns whether the write succeeded, and that result
        // decides between resolve and reject.
        val isAccountSaved = editor.commit()

        if (isAccountSaved) {
            promise.resolve(childId)
        } else {
            promise.reject("Error", "setLastActiveChild failed.")
        }
    }

    @ReactMethod
    fun getLastActiveChild(promise: Promise) {
        // Resolves with an empty string, not null, when no child id has been stored.
        val lastActiveChild = getLastActiveChildInternal()
        promise.resolve(lastActiveChild)
    }

    @ReactMethod
    fun setCurrentAccount(directedId: String, promise: Promise) {
        // Resolves true without any result from the facade, so JS cannot tell whether the mapping
        // took effect.
        multipleAccountManagerFacade.setPackageMapping(directedId)
        promise.resolve(true)
    }

    @ReactMethod
    fun getPfm(promise: Promise) {
        // ForceRefresh makes Pfm reload the attribute instead of using a cached value; a null Pfm
        // resolves as null.
        Pfm.current({ pfm ->
            promise.resolve(pfm?.id)
        }, EnumSet.of(CustomerAttributeStore.GetAttributeOptions.ForceRefresh))
    }

    @ReactMethod
    fun guessPfm(promise: Promise) {
        Pfm.guess { pfm ->
            promise.resolve(pfm?.id)
        }
    }

    @ReactMethod
    fun updatePfm(marketPlaceId: String, promise: Promise) {
        // Resolves with the given id as soon as Pfm.update returns, without waiting for any
        // confirmation.
        Pfm.update(marketPlaceId)
        promise.resolve(marketPlaceId)
    }

    @SuppressLint("ApplySharedPref")
    @ReactMethod
    fun removeChild(directedId: String, promise: Promise) {
        // The stored last-active id is cleared before deregistration starts, so it is removed
        // whatever the outcome of deregisterAccount.
        if (directedId == getLastActiveChildInternal()) {
            val editor = getPreferences(reactContext).edit()
            editor.remove(LAST_ACTIVE_CHILD_ID_KEY)
            editor.commit()
        }

        mapAccountManager.deregisterAccount(
            directedId,
            object : Callback {
                override fun onSuccess(bundle: Bundle) {
                    promise.resolve(true)
                }

                override fun onError(bundle: Bundle) {
                    Logger.error(
                        "Error",
                        "DeRegistration failed (${bundle.getInt("com.amazon.dcp.sso.ErrorCode")}): " +
                            bundle.getString("com.amazon.dcp.sso.ErrorMessage")
                    )

                    // A deregistration error resolves false rather than rejecting, so JS gets a
                    // boolean in both cases.
                    promise.resolve(false)
                }
            }
        )
    }

    private fun getLastActiveChildInternal(): String {
        // The empty-string default and the elvis operator together mean callers never receive
        // null.
        return getPreferences(reactContext).getString(LAST_ACTIVE_CHILD_ID_KEY, "") ?: ""
    }

    private fun getPreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }

    companion object {

        /**
         * Ten seconds, used by both token getters as the upper bound on blocking.
         */
        private const val TIMEOUT_IN_MS = 10000L

        /**
         * This reject code lets JS tell a user cancel apart from other sign-in failures.
         */
        private const val USER_CANCEL_ERROR_CODE = "10"

        private const val PREF_NAME = "ACCOUNT_PREFERENCES"

        private const val LAST_ACTIVE_CHILD_ID_KEY = "LAST_ACTIVE_CHILD_ID_KEY"
    }
}
