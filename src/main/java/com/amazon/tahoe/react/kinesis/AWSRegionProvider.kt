package com.amazon.tahoe.react.kinesis

import com.amazon.tahoe.react.utils.Pfm
import com.amazonaws.regions.Regions

/**
 * Helper class that provides which AWS region the KinesisRecorder should use for an authenticated account.
 */
class AWSRegionProvider {
    /**
     * The callback gets DEFAULT_AWS_REGION when the pfm is null or has no entry in
     * PFM_AWS_REGION_MAP.
     */
    fun getAWSRegionForAuthenticatedAccount( callback : (Regions) -> Unit) {
        Pfm.current({ pfm ->
            if (pfm == null) {
                callback(DEFAULT_AWS_REGION)
            } else {
                callback(AWSConfigConstants.PFM_AWS_REGION_MAP[pfm] ?: DEFAULT_AWS_REGION)
            }
        })
    }

    companion object {
        val DEFAULT_AWS_REGION = AWSConfigConstants.US_REGION
    }

}
