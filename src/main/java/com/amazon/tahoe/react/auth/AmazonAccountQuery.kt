package com.amazon.tahoe.react.auth

import com.amazon.identity.auth.device.api.MAPAccountManager

/**
 * Provides general querying methods vs management methods, in a nice cohesive package
 */
class AmazonAccountQuery(
    private val multipleAccountManagerFacade: MultipleAccountManagerFacade,
    private val mapAccountManager: MAPAccountManager) {

    /**
     * See [com.amazon.identity.auth.device.api.MAPAccountManager.getAccount]
     */
    val account: String?
        get() = mapAccountManager.account

    /**
     * Return primary account directed ID.
     */
    val primaryAccount: String?
        get() = multipleAccountManagerFacade.primaryAccount
}
