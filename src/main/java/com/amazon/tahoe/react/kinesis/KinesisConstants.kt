package com.amazon.tahoe.react.kinesis

/**
 * Holds constants used in initializing Kinesis.
 */
object KinesisConstants {
    /**
     * The max amount of disk space that the recorder will use for stored records.
     */
    val diskByteLimitInBytes = 4 * 1024 * 1024L

    /**
     * The age at which stored records will be deleted, regardless of number of
     * stored records, or amount of space used.
     */
    val diskAgeLimitInSeconds = 90 * 24 * 60 * 60

    /**
     * When the recorder's storage buffer falls below this amount, the App
     * Manager will be notified.
     */
    val notificationByteThreshold = 2 * 1024 * 1024

    /**
     * The streams where the data will be sent.
     */
    val unauthGammaStreamName: String = "NorthstarAndroidMetricsGamma"
    /**
     * The constants above work out to a disk limit of 4,194,304 bytes, an age limit of 7,776,000
     * seconds and a notification threshold of 2,097,152 bytes.
     */
    val unauthProdStreamName: String = "NorthstarAndroidMetricsProd"
    val authGammaStreamName: String = "NorthstarAndroidAuthGamma"
    /**
     * storageBufferInBytes below is 1,048,576 bytes.
     */
    val authProdStreamName: String = "NorthstarAndroidAuthProd"

    /**
     * The space kinesis recorder keeps free in case of data explosion.
     */
    val storageBufferInBytes = 1 * 1024 * 1024
}
