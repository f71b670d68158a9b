package com.amazon.avod.media.contentcache.internal.admittance;

import com.amazon.avod.media.contentcache.internal.WritableCacheRecord;

/**
 * Decides whether a queued record may be downloaded now.
 */
public interface AdmittancePolicy {
    AdmittancePolicyResult canAdmit(WritableCacheRecord record);
}
