/*
 * Callback interface that receives diagnostic data objects from the player.
 */
package com.valvovik.sye.syeClient.playerListeners

import com.valvovik.sye.syeClient.SyeDiagnosticData

interface IDiagnosticsListener {
    /**
     * @param data diagnostics data
     */
    fun onDiagnosticsData(data: SyeDiagnosticData)
}
