package com.amazon.avod.media.contentcache.internal.admittance;

import com.amazon.avod.media.contentcache.internal.WritableCacheRecord;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;

/**
 * Admits a record only when every policy admits it; the first denial, in list order, is the
 * answer and the later policies are not asked.
 */
public class BooleanAndAdmittancePolicy implements AdmittancePolicy {
    private final ImmutableList<AdmittancePolicy> mPolicies;

    public BooleanAndAdmittancePolicy(@Nonnull final ImmutableList<AdmittancePolicy> policies) {
        mPolicies = Preconditions.checkNotNull(policies, "policies");
    }

    @Override
    public AdmittancePolicyResult canAdmit(final WritableCacheRecord record) {
        for (final AdmittancePolicy policy : mPolicies) {
            final AdmittancePolicyResult result = policy.canAdmit(record);
            if (result != AdmittancePolicyResult.ALLOWED) {
                return result;
            }
        }
        return AdmittancePolicyResult.ALLOWED;
    }
}
