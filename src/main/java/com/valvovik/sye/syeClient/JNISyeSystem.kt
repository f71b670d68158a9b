/*
 * Copies a SyeSystem's frontends into parallel URL and credentials arrays, index i from frontend
 * i, in the form taken by create, updateSyeSystem and fetchChannels.
 */
package com.valvovik.sye.syeClient

internal class JNISyeSystem constructor(syeSystem: SyeSystem) {
    private val length: Int = syeSystem.getSyeFrontends().size
    private val urls: Array<String> = Array(length) { i -> syeSystem.getSyeFrontends()[i].baseUrl }
    private val credentials: Array<String> = Array(length) { i -> syeSystem.getSyeFrontends()[i].credentials }

}
