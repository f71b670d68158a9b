/*
 * Keeps an ordered list of frontends that starts with the one given to the constructor, so it is
 * never empty. addSyeFrontend appends without checking for duplicates and returns this, which
 * allows chaining. getSyeFrontends returns a read-only view that also shows frontends added later.
 */
package com.valvovik.sye.syeClient

import java.util.ArrayList
import java.util.Collections

class SyeSystem {
    private val syeFrontends = ArrayList<SyeFrontend>()

    constructor(syeFrontend: SyeFrontend) {
        addSyeFrontend(syeFrontend)
    }

    fun addSyeFrontend(syeFrontend: SyeFrontend): SyeSystem {
        syeFrontends.add(syeFrontend)
        return this
    }

    fun getSyeFrontends(): List<SyeFrontend> {
        return Collections.unmodifiableList(syeFrontends)
    }
}
