/*
 * HTTP verbs for DeviceProxy; value is the string the connection sends.
 */
package com.amazon.tahoe.react.rothko.deviceproxy

enum class RequestMethod(val value : String) {
    get("GET"),
    post("POST"),
    }
