package com.valvovik.sye.syeClient.drm

/**
 * A decryption key for the stream, given by its id.
 */
class SyeDRMKey(val keyId: String, val key: String)
