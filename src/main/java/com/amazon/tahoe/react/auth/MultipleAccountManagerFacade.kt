/*
 * Wraps MultipleAccountManager to read the primary user's account and to map accounts to this
 * app's package. The manager and both mapping types are built once in init from the given context,
 * and every later call reuses them. primaryAccount is queried again on each read, so
 * isAuthenticated reflects the current primary user.
 */
package com.amazon.tahoe.react.auth

import android.content.Context

import com.amazon.identity.auth.device.api.MultipleAccountManager
import com.amazon.identity.auth.device.api.MultipleAccountManager.PackageMappingType
import com.amazon.identity.auth.device.api.MultipleAccountManager.PackageMappingType.createCurrentPackageMapping
import com.amazon.identity.auth.device.api.MultipleAccountManager.PrimaryUserMappingType

class MultipleAccountManagerFacade(context: Context) {
    private val multipleAccountManager: MultipleAccountManager
    private val packageMappingType: PackageMappingType
    private val primaryUserMappingType: PrimaryUserMappingType

    val primaryAccount: String?
        get() = multipleAccountManager.getAccountForMapping(primaryUserMappingType)

    init {
        multipleAccountManager = MultipleAccountManager(context)
        packageMappingType = createCurrentPackageMapping(context)
        primaryUserMappingType = PrimaryUserMappingType()
    }

    fun isAuthenticated(): Boolean = primaryAccount != null

    /**
     * Maps userId to the current package, using the mapping type built in init.
     */
    fun setPackageMapping(userId: String) {
        multipleAccountManager.setAccountMappings(userId, packageMappingType)
    }
}
