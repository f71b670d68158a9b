package com.valvovik.sye.syeClient.drm

/**
 * The id of a decryption key that the player asks for.
 */
class SyeDRMKeyIdentifier(val keyId: String)
