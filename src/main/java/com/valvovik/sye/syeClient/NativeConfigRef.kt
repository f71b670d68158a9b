package com.valvovik.sye.syeClient

/**
 * The handle of a native player config.
 */
internal class NativeConfigRef(val ref: Long)
