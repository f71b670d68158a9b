package com.amazon.avod.media.error;

import javax.annotation.Nonnull;

/**
 * Errors related to the consumption of DRM content.
 */
public enum DrmErrorCode implements MediaErrorCode {
    /**
     * Errors related to Streaming DRM license acquisition.
     */
    @Deprecated
    LICENSE_ERROR(0),
    /**
     * LICENSE_EXPIRED and both clock variants share 4093, so getNumber cannot tell them apart.
     * Only the constant name distinguishes them.
     */
    LICENSE_EXPIRED(4093),
    LICENSE_EXPIRED_PLAYBACK_CLOCK(4093),
    LICENSE_EXPIRED_LICENSE_CLOCK(4093),

    /**
     * The rental license has expired, and the rental period for a video has elapsed.
     */
    LICENSE_EXPIRED_RENTAL(4091),
    /**
     * The rental variants share 4091 with LICENSE_EXPIRED_RENTAL.
     * ServiceErrorCode.DOWNLOAD_NOT_OWNED_RENTAL also uses 4091, so a number is only meaningful
     * together with its enum type.
     */
    LICENSE_EXPIRED_RENTAL_PLAYBACK_CLOCK(4091),
    LICENSE_EXPIRED_RENTAL_LICENSE_CLOCK(4091),
    
    /**
     * Constants with 0 carry no distinct number and are identified by name alone.
     */
    LICENSE_MISMATCH_IN_SERVER_RESPONSE(0),
    SYSTEM_CLOCK_ERROR(0),
    DRM_SYSTEM_NEEDS_RESET(0),
    PLAYREADY_DRMNOTINIT(0),
    PLAYREADY_HDCPFAIL(0),
    PLAYREADY_LICENSENOTFOUND(0),
    PLAYREADY_CIPHERNOTINITIALIZED(0),
    OFFLINE_LICENSE_MISSING(0),
    ONLINE_LICENSE_MISSING(0),
    PLAYREADY_INVALIDARG(0),
    DRM_SCHEME_NOT_SUPPORTED(0),
    MISSING_OFFLINE_KEY_ID(0),
    /**
     * Within this enum, each number from 4900 through 4930 is used exactly once.
     */
    SOFTWARE_PLAYREADY_INIT_FAILURE(4900), //Playready C lib failed to initialize the native library
    SOFTWARE_PLAYREADY_SESSION_CREATE_FAILURE(4901), //Playready C lib failed to create a native session
    SOFTWARE_PLAYREADY_NATIVE_LIB_TIMEOUT(4902), //Native calls failed to complete within timeout period
    SOFTWARE_PLAYREADY_NATIVE_BUFFER_ALLOCATION_FAILURE(4903), //Playready C lib failed to allocate memory for a native call request buffer
    SOFTWARE_PLAYREADY_NATIVE_BUFFER_OVERFLOW(4904), //Payload for native call exceeded buffer maximum size
    UNKNOWN_PLAYREADY_ERROR(4905), //Errors from native lib which are not as expected
    
    LICENSE_GENERATE_CHALLENGE_FAILURE(4906), //Native call SoftwareDrmManager.generateLicenseChallenge failed to create license request
    LICENSE_PROCESS_RESPONSE_FAILURE(4907), //Native call SoftwareDrmManager.processLicenseResponse threw an exception
    LICENSE_PROCESS_RESPONSE_TIMEOUT(4908), //Native call SoftwareDrmManager.processLicenseResponse timed out
    LICENSE_QUERY_RIGHTS_FAILURE(4909), //Native call SoftwareDrmManager.openSessionAndQueryRights failed to query offline keyset id, no license available
    LICENSE_DELETE_FAILURE(4910), //Native call SoftwareDrmManager.deleteLicense failed to delete license
    LICENSE_OPEN_SESSION_FAILURE(4911), //Native call SoftwareDrmManager.openSessionAndQueryRights failed
    DRM_FIELD_PROVISIONING_FAILURE(4912), //DRM Provision fails
    LICENSE_GET_RIGHTS_NULL(4913), //Native call SoftwareDrmManager.openSessionAndQueryRights returned null rights map
    LICENSE_INVALID_HEADER(4914), //Invalid header data in the License Rights map	
    LICENSE_INVALID_KEY_COUNT(4915), //Invalid key count provided in the License Rights map	
    LICENSE_INVALID_TYPE(4916), //Invalid Playready key type provided in the License Rights map	
    LICENSE_MALFORMED_RIGHTS_MAP(4917), //Invalid Rights map, mandatory fields are missing in the map	
    LICENSE_PARSING_FAILURE(4918), //De-serialization failure for the License Rights data
    NO_LICENSE_AVAILABLE(4919), //PM service call did not obtain the licenses before file being played
    LICENSE_PLAYBACK_NOT_ALLOWED(4920), //License does not allow playback
    DRM_FRAMEWORK_BUSY(4921), //DRM framework is busy, retry when available
    DRM_AUTO_RESET(4922), //DRM failures required a reset. The next call to processLicenseResponse will start from scratch.

    LICENSE_MISSING_USER_ID(4923), //userId is missing in the PMLicenseServiceCall
    LICENSE_SERVICE_CALL_FAILURE(4924), //Basic failure of a PMLicenseServiceCall (example call failed for licenses)
    LICENSE_SERVICE_CALL_MALFORMED_RESPONSE(4925), //TransformedResponse returned from the Caldero model was malformed
    LICENSE_SERVICE_CALL_DENIED(4926), //The license service call was successfully resolved, but resulted in null rights
    LICENSE_SERVICE_CALL_DEGRADED(4927), // PMLicenseOffer discard due to degrade
    LICENSE_SERVICE_CALL_ERROR(4928), // Generic error for a PMLicenseServiceCall not covered by other LicenseErrorCodes
    LICENSE_SERVICE_CALL_STREAMING_NOT_OWNED (4929), // UAS has flagged title as not owned in the UAS drm rights response
    LICENSE_OFFER_UNAVAILABLE (4930); // None of the UHDPM/HDPM/legacy offer is available after license service call complete.

    /**
     * Fixed per constant and not unique, as the shared 4093, 4091 and 0 values show.
     */
    private final int mNumber;

    DrmErrorCode(final int number) {
        mNumber = number;
    }

    @Override
    @Nonnull
    public String getName() {
        // This is the constant name, so renaming a constant changes what callers and reports see.
        return this.name();
    }

    /**
     * Get error codes meaning in numeric format.
     */
    @Override
    public int getNumber() {
        return mNumber;
    }
    
    @Override
    @Nonnull
    public String toReportableString() {
        // Same value as getName; the reported text is the constant name.
        return this.name();
    }
}
