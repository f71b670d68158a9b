package com.valvovik.sye.syeClient

/**
 * A frontend of the live system: where to reach it and the credentials to give it.
 */
class SyeFrontend(val baseUrl: String, val credentials: String)
