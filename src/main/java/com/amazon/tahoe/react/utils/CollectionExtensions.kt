/*
 * Converts a set of loosely typed values into a React bridge array, one entry per element in
 * iteration order.
 */
package com.amazon.tahoe.react.utils

import android.os.Bundle
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableArray

fun Set<*>.toReactArray(): WritableArray {
    val array = Arguments.createArray()
    for (element in this) {
        when {
            element == null -> array.pushNull()
            element.javaClass.isArray -> array.pushArray(Arguments.fromArray(element))
            element is Bundle -> array.pushMap(Arguments.fromBundle(element))
            element is List<*> -> array.pushArray(Arguments.fromList(element))
            element is String -> array.pushString(element)
            // Int is tested before Number so integers stay ints, while Long, Float and other
            // numbers become doubles. Any type that matches no branch throws.
            element is Int -> array.pushInt(element)
            element is Number -> array.pushDouble(element.toDouble())
            element is Boolean -> array.pushBoolean(element)
            else -> throw IllegalArgumentException("Unknown value type ${element::class.java}")
        }
    }
    return array
}
