/*
 * Storage and upload operations a recorder offers, plus the key naming its auth status.
 */
package com.amazon.tahoe.react.kinesis

interface FreeTimeKinesisRecorder {
    val recorderKey: KinesisRecorderKey

    fun saveRecord(bytes: ByteArray, streamName: String)

    fun submitAllRecords()

    fun deleteAllRecords()

    fun getDiskByteLimit(): Long

    fun getDiskBytesUsed(): Long
}
