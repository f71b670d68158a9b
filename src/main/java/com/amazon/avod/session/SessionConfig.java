package com.amazon.avod.session;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * The retrieverType contained in this config object will be the default retriever used to retrieve
 * session Ids. The other parameters in the class will be used to only configure the retrieval
 * sequence.
 */
public class SessionConfig {
    /**
     * Immutable. A different configuration needs a new instance.
     */
    private final SessionRetrieverType mRetrieverType;
    private final long mDcmRetrievalTimeoutMillis;
    private final long mDcmRetryIntervalMillis;
    
    /** Timeout and sleep time both are in milliseconds. */
    public SessionConfig(@Nonnull final SessionRetrieverType retrieverType,
            final long retrievalTimeoutMillis,
            final long retryIntervalMillis) {
        Preconditions.checkNotNull(retrieverType);
        // Zero is accepted for both. A zero timeout means a single DCM read, and a zero interval
        // means retries without sleeping. Negative values throw IllegalArgumentException.
        Preconditions.checkArgument(retrievalTimeoutMillis >= 0);
        Preconditions.checkArgument(retryIntervalMillis >= 0);
        
        mRetrieverType = retrieverType;
        mDcmRetrievalTimeoutMillis = retrievalTimeoutMillis; 
        mDcmRetryIntervalMillis = retryIntervalMillis;
    }
    
    public @Nonnull SessionRetrieverType getRetrieverType() {
        return mRetrieverType;
    }
    
    /** Returned time is in milliseconds */
    public long getDcmRetrievalTimeoutMillis() {
        return mDcmRetrievalTimeoutMillis;
    }
    
    /** Returned time is in milliseconds */
    public long getDcmRetryIntervalMillis() {
        return mDcmRetryIntervalMillis;
    }
    
    @Override
    public String toString() {
        // Used in the DCM retriever's debug log of the active config.
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("retrieverType", mRetrieverType)
                .add("dcmRetrievalTimeoutMillis", mDcmRetrievalTimeoutMillis)
                .add("dcmRetryIntervalMillis", mDcmRetryIntervalMillis)
                .toString();
    }
}
