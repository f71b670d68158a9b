/*
 * Maps each SessionRetrieverType to a Provider that builds a retriever. The map starts with the
 * three built-in types, and any entry can be replaced. A concurrent map lets overrides and lookups
 * happen from different threads.
 */
package com.amazon.avod.session;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.inject.Provider;

/**
 * Provides {@link SessionRetriever} implementations given a {@link SessionRetrieverType}.
 */
class TypedSessionRetrieverProvider {
    private final Map<SessionRetrieverType, Provider<SessionRetriever>> mRetrieverMap = Maps.newConcurrentMap();
    
    public TypedSessionRetrieverProvider() {
        mRetrieverMap.put(SessionRetrieverType.NONE, new Provider<SessionRetriever>() {
            @Override
            public SessionRetriever get() {
                return new NoopSessionRetriever();
            }
        });
        mRetrieverMap.put(SessionRetrieverType.DCM, new Provider<SessionRetriever>() {
            @Override
            public SessionRetriever get() {
                return new DcmSessionRetriever();
            }
        });
        mRetrieverMap.put(SessionRetrieverType.COOKIE, new Provider<SessionRetriever>() {
            @Override
            public SessionRetriever get() {
                return new CookieSessionRetriever();
            }
        });
    }
    
    public void overrideRetrieverProvider(@Nonnull final SessionRetrieverType type,
            @Nonnull final Provider<SessionRetriever> provider) {
        Preconditions.checkNotNull(type);
        Preconditions.checkNotNull(provider);
        // put replaces any earlier provider for the same type, so the last override wins.
        mRetrieverMap.put(type, provider);
    }
    
    /**
     * Each call asks the provider for a retriever. With the built-in providers, two calls for DCM
     * return two separate DcmSessionRetriever objects, and each one needs its own initialize.
     */
    public @Nonnull SessionRetriever forType(@Nonnull final SessionRetrieverType type) {
        Preconditions.checkNotNull(type);
        final Provider<SessionRetriever> provider = mRetrieverMap.get(type);
        // A type with no entry in the map fails here with IllegalStateException instead of causing
        // a NullPointerException later.
        Preconditions.checkState(null != provider, "Provider for type [%s] not configured.", type);
        
        final SessionRetriever retriever = provider.get();
        // The provider is checked for a null result because an overriding provider could return
        // null.
        Preconditions.checkState(null != retriever, "Provider for type [%s] returned bad value - null.", type);
        
        return retriever;
    }
}
