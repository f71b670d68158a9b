package com.amazon.avod.contentrestriction;

/**
 * Enumeration describing the supported ways of checking parental controls
 */
public enum ContentRestrictionPolicy {
    /** Use a combination of device and web response checks **/
    DEFAULT_POLICY(true, true),
    /** Skip parental controls checks entirely **/
    NO_CHECKS_POLICY(false, false),
    /** Check using only service responses **/
    SKIP_ON_DEVICE_POLICY(false, true),
    /** Check using only on device API checks **/
    SKIP_WEB_CHECK_POLICY(true, false);

    private final boolean mCheckOnDevicePcon;
    private final boolean mCheckWebResponsePcon;

    /**
     * The first argument is the on-device check and the second the web-response check; swapping
     * them changes which check each constant runs.
     */
    private ContentRestrictionPolicy(final boolean checkDevice, final boolean checkWebResponse) {
        mCheckOnDevicePcon = checkDevice;
        mCheckWebResponsePcon = checkWebResponse;
    }

    public boolean shouldCheckDeviceParentalControls() {
        return mCheckOnDevicePcon;
    }
    public boolean shouldCheckWebParentalControls() { return mCheckWebResponsePcon; }

    /**
     * True only for NO_CHECKS_POLICY.
     */
    public boolean canSkipAllChecks() {
        return !mCheckOnDevicePcon && !mCheckWebResponsePcon;
    }
}
