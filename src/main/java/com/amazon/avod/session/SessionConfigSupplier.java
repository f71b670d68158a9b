package com.amazon.avod.session;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Abstracts where the {@link SessionConfig} is supplied from.
 */
public class SessionConfigSupplier {
    private static final long DCM_RETRIEVAL_TIMEOUT_MILLIS = 2000;
    private static final long DCM_RETRY_INTERVAL_MILLIS = 100;
    /**
     * By default no session ID is retrieved unless the type is overridden.
     */
    private static final SessionRetrieverType RETRIEVER_TYPE = SessionRetrieverType.NONE;
    
    /**
     * Volatile and always replaced whole, never mutated, so readers on other threads see either
     * the old config or the new one.
     */
    private volatile SessionConfig mSessionConfig = 
            new SessionConfig(RETRIEVER_TYPE, DCM_RETRIEVAL_TIMEOUT_MILLIS, DCM_RETRY_INTERVAL_MILLIS);
    
    public static SessionConfigSupplier getInstance() {
        return SingletonHolder.INSTANCE;
    }
    
    /**
     * Using default configuration values, this will overwrite the defaults with the passed in retrieverType.
     * If retrieverType is null, the default retriever type is used.
     */
    public void overrideDefaultRetrieverType(@Nullable final SessionRetrieverType retrieverType) {
        // Only the type can be changed. The timeout and interval are always reset to 2000ms and
        // 100ms.
        mSessionConfig = new SessionConfig(
                retrieverType == null ? RETRIEVER_TYPE : retrieverType, 
                DCM_RETRIEVAL_TIMEOUT_MILLIS, 
                DCM_RETRY_INTERVAL_MILLIS);
    }
    
    public @Nonnull SessionConfig getServerConfig() {
        return mSessionConfig;
    }
    
    /* Lazily initialized singleton holder. */
    private static class SingletonHolder {
        /**
         * Created on the first getInstance call.
         */
        public static final SessionConfigSupplier INSTANCE = new SessionConfigSupplier();
    }
}
