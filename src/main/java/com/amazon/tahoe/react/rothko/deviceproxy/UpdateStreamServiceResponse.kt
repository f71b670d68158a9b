package com.amazon.tahoe.react.rothko.deviceproxy

/**
 * Response for updateStream service
 *
 * @property statusCode The status of the call.
 * @property canStream Whether the user can stream.
 * @property stopReason The reason to stop stream. [UpdateStreamStopReason]
 * @property statusCallBackIntervalSeconds The interval time between 2 update stream calls.
 * @property errorMessage Error details if the call failed.
 */
data class UpdateStreamServiceResponse(
    val statusCode: UpdateStreamStatusCode?,
    val canStream: Boolean?,
    val stopReason: UpdateStreamStopReason?,
    val statusCallBackIntervalSeconds: Long?,
    val errorMessage: String?
)
