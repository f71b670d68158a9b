package com.amazon.tahoe.react.weblab

/**
 * Enum to keep track of all the supported weblab treatments
 *
 * C_DEFAULT is used as a default treatment.
 * C and T1 are for the control & treatment variations of the weblabs per server side configurations found in the Weblab client.
 */
enum class WeblabTreatment {
    /**
     * Names are compared with the client's treatment strings, so renaming one changes how stored
     * values are mapped.
     */
    C_DEFAULT, C, T1;
}
