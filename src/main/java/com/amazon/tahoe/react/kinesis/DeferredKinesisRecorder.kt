/*
 * Runs every recorder operation on a fixed pool of three worker threads, so saving, submitting and
 * clearing return to the caller at once. Saves and submits return a Future the caller may wait on.
 * Failures are logged and, for saves and submits, counted as operational metrics instead of being
 * thrown. Because three tasks can run at the same time, this class does not order a save before a
 * later submit.
 */
package com.amazon.tahoe.react.kinesis

import android.content.Context

import com.amazon.tahoe.react.application.FreeTimeApplication
import com.amazon.tahoe.react.log.Logger
import com.amazon.tahoe.react.metrics.EventChannel
import com.amazon.tahoe.react.network.Connectivity

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

class DeferredKinesisRecorder(private val context: Context, private val kinesisRecorder: FreeTimeKinesisRecorder) {
    private val executor: ExecutorService

    init {
        executor = Executors.newFixedThreadPool(NUM_OF_THREAD_TO_SAVE_RECORDS)
    }

    fun saveRecord(byteArray: ByteArray, streamName: String): Future<*> {
        Logger.info(TAG, "saveRecord to " + streamName)
        return executor.submit {
            try {
                kinesisRecorder.saveRecord(byteArray, streamName)
            } catch (e: Exception) {
                Logger.error(TAG, "Error in saving record to $streamName: $e")
                (context.applicationContext as FreeTimeApplication).metricsRecorder.recordEvent(
                        "DeferredKinesisRecorder.FailedToRecordEvent",
                        EventChannel.OPERATIONAL)
            }
        }
    }

    /**
     * The refresh callback runs on the worker thread right before the upload, so a blocking token
     * fetch never stalls the caller. If it throws, the upload is skipped and treated as a failure.
     */
    fun submitAllRecords(refreshToken: (() -> Unit)? = null): Future<*> {
        Logger.info(TAG, "submitAllRecords")
        return executor.submit {
            try {
                refreshToken?.invoke()
                kinesisRecorder.submitAllRecords()
            } catch (e: Exception) {
                // Failures while the device is offline are dropped with no log or metric, since
                // they are expected then.
                if (Connectivity.isConnected(context)) {
                    Logger.error(TAG, "Error from submitting all records: $e")
                    (context.applicationContext as FreeTimeApplication).metricsRecorder.recordEvent("DeferredKinesisRecorder.FailedToSubmitRecords", EventChannel.OPERATIONAL)
                }
            }
        }
    }

    fun clearRecords(onComplete: Runnable?) {
        Logger.info(TAG, "clearRecords")
        executor.execute {
            try {
                kinesisRecorder.deleteAllRecords()
            } catch (e: Exception) {
                Logger.error(TAG, "Error in clearing records: $e")
                // On failure onComplete is not run, so it only signals that the delete succeeded.
                return@execute
            }
            onComplete?.run()
        }
    }

    val recorderKey: KinesisRecorderKey
        get() = kinesisRecorder.recorderKey


    companion object {

        const val NUM_OF_THREAD_TO_SAVE_RECORDS = 3

        private val TAG = "DeferredKinesisRecorder"
    }
}
