/*
 * Adapts the SDK's KinesisRecorder to the FreeTimeKinesisRecorder interface. Each call is passed
 * straight through, and the recorder is tagged with the key it was built for.
 */
package com.amazon.tahoe.react.kinesis

import android.content.Context

import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.KinesisRecorder

/**
 * A wrapper for AWS SDK's KinesisRecorder class.
 */
class FreeTimeAWSKinesisRecorder(
        val context: Context,
        private val kinesisRecorder: KinesisRecorder,
        override val recorderKey: KinesisRecorderKey) : FreeTimeKinesisRecorder {

    override fun saveRecord(bytes: ByteArray, streamName: String) {
        kinesisRecorder.saveRecord(bytes, streamName)
    }

    override fun submitAllRecords() {
        kinesisRecorder.submitAllRecords()
    }

    override fun deleteAllRecords() {
        kinesisRecorder.deleteAllRecords()
    }

    /**
     * Both disk figures are read live from the SDK recorder on each call.
     */
    override fun getDiskByteLimit(): Long = kinesisRecorder.diskByteLimit

    override fun getDiskBytesUsed(): Long = kinesisRecorder.diskBytesUsed

}
