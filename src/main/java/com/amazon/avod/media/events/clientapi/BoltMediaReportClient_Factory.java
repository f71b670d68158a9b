/*
 * Builds BoltMediaReportClient instances for dagger from four injected providers, one per
 * constructor argument. The providers are stored unchanged at construction, and each get() pulls a
 * fresh value from every provider and passes them to the client constructor in that constructor's
 * parameter order.
 */
package com.amazon.avod.media.events.clientapi;

import com.amazon.avod.http.ServiceClient;
import com.fasterxml.jackson.core.JsonFactory;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Factory that creates instances of BoltMediaReportClient from the provided dependencies.
 */
public final class BoltMediaReportClient_Factory implements Factory<BoltMediaReportClient> {
    private final Provider<BoltMediaReportClient.BoltATVRequestBuilderFactory> boltATVRequestBuilderFactoryProvider;
    private final Provider<JsonFactory> jsonFactoryProvider;
    private final Provider<ServiceClient> serviceClientProvider;
    private final Provider<BoltMediaReportClient.MediaReportClientConfig> mediaReportClientConfigProvider;

    /**
     * Stores the providers without null checks; a null provider only fails later, when get() calls
     * it.
     */
    public BoltMediaReportClient_Factory(Provider<BoltMediaReportClient.BoltATVRequestBuilderFactory> boltATVRequestBuilderFactoryProvider, Provider<JsonFactory> jsonFactoryProvider, Provider<ServiceClient> serviceClientProvider, Provider<BoltMediaReportClient.MediaReportClientConfig> mediaReportClientConfigProvider) {
        this.boltATVRequestBuilderFactoryProvider = boltATVRequestBuilderFactoryProvider;
        this.jsonFactoryProvider = jsonFactoryProvider;
        this.serviceClientProvider = serviceClientProvider;
        this.mediaReportClientConfigProvider = mediaReportClientConfigProvider;
    }

    /**
     * Every call builds a new client; whether the arguments are shared instances depends on what
     * each provider returns.
     */
    @Override public BoltMediaReportClient get() {
        return new BoltMediaReportClient(boltATVRequestBuilderFactoryProvider.get(), jsonFactoryProvider.get(), serviceClientProvider.get(), mediaReportClientConfigProvider.get());
    }

    /**
     * Static entry point equivalent to the constructor, returning the factory through its Factory
     * interface.
     */
    public static Factory<BoltMediaReportClient> create(Provider<BoltMediaReportClient.BoltATVRequestBuilderFactory> boltATVRequestBuilderFactoryProvider, Provider<JsonFactory> jsonFactoryProvider, Provider<ServiceClient> serviceClientProvider, Provider<BoltMediaReportClient.MediaReportClientConfig> mediaReportClientConfigProvider) {
        return new BoltMediaReportClient_Factory(boltATVRequestBuilderFactoryProvider, jsonFactoryProvider, serviceClientProvider, mediaReportClientConfigProvider);
    }
}
