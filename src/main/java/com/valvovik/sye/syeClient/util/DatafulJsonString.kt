/*
 * Pairs a JSON string with raw byte arrays, both exposed as Java fields.
 */
package com.valvovik.sye.syeClient.util

class DatafulJsonString(@JvmField public val jsonString:String, @JvmField public val byteArrays: Array<ByteArray>) {

}
