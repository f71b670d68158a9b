package com.valvovik.sye.syeClient.playerListeners

import com.valvovik.sye.syeClient.drm.SyeDRMKeyIdentifier

/**
 * Callback asking the app to supply decryption keys for the given identifiers.
 */
interface IDRMKeysListener {
    /**
     * Request to get Decryption Keys
     *
     * @param keyIds identifiers of the requested keys
     */
    fun onRequestDecryptionKeys(keyIds: List<SyeDRMKeyIdentifier>)
}
