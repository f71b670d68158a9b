package com.valvovik.sye.syeClient

/**
 * Diagnostic data of the player, as the JSON text it reports.
 */
class SyeDiagnosticData(val json: String)
