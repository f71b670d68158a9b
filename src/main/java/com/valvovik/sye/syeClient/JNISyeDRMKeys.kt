/*
 * Flattens SyeDRMKey objects into two parallel String arrays of equal length, where index i of
 * each comes from list item i, for addDecryptionKeys.
 */
package com.valvovik.sye.syeClient

import com.valvovik.sye.syeClient.drm.SyeDRMKey

internal class JNISyeDRMKeys constructor(list: List<SyeDRMKey>) {
    private val length: Int = list.size
    private val identifiers: Array<String> = Array(length) { i -> list[i].keyId }
    private val keys: Array<String> = Array(length) { i -> list[i].key }
}
