/*
 * Nested entitlement details of a download action; DownloadActionTransformer reads only
 * entitlementType and windowEnd.
 */
package com.amazon.avod.service.downloadaction.wiremodel;

public class DownloadActionEntitlementMetadataWireModel {
    public String benefitId;
    public String benefitName;
    public String entitlementType;
    public Boolean isRentalClockStarted;
    public Long rentalTermHoursToPlayback;
    public Long rentalTermHoursToStart;
    public Long windowStart;
    public Long windowEnd;
}
