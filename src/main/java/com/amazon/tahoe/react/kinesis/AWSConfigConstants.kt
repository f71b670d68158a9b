package com.amazon.tahoe.react.kinesis

import com.amazon.tahoe.react.utils.Pfm
import com.amazonaws.regions.Regions

/**
 * Holds constants used in initializing Kinesis.
 */
object AWSConfigConstants {
    /**
     * The region that stores the Kinesis stream.
     */
    val US_REGION = Regions.US_EAST_1
    /**
     * Both Pfm.UK and Pfm.DE map to this region, and it is the only other region with an auth
     * identity pool.
     */
    val EU_REGION = Regions.EU_WEST_1

    val US_UNAUTH_IDENTITY_POOL_ID = "us-east-1:US_UNAUTH_IDENTITY_POOL_ID_PLACEHOLDER"
    val US_AUTH_IDENTITY_POOL_ID = "us-east-1:US_AUTH_IDENTITY_POOL_ID_PLACEHOLDER"
    val EU_AUTH_IDENTITY_POOL_ID = "eu-west-1:EU_AUTH_IDENTITY_POOL_ID_PLACEHOLDER"

    /** Maps AWS regions to identity pool ids */
    val REGION_AUTH_IDENTITY_POOL_ID_MAP: HashMap<Regions, String> =
            hashMapOf(Pair(US_REGION, US_AUTH_IDENTITY_POOL_ID), Pair(EU_REGION, EU_AUTH_IDENTITY_POOL_ID))

    /**
     * Any Pfm missing from this map falls back to AWSRegionProvider.DEFAULT_AWS_REGION, which is
     * the US region.
     */
    val PFM_AWS_REGION_MAP: HashMap<Pfm, Regions> = hashMapOf(
                Pair(Pfm.UK, Regions.EU_WEST_1),
                Pair(Pfm.DE, Regions.EU_WEST_1),
                Pair(Pfm.US, Regions.US_EAST_1)
                )
}
