package com.valvovik.sye.syeClient

/**
 * Keeps the native config handle of a SyePlayerConfig.
 */
internal class ConfigHolder(val configRef: NativeConfigRef)
