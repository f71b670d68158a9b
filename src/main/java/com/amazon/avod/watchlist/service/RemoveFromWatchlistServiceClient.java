package com.amazon.avod.watchlist.service;

import android.os.Handler;

import com.amazon.avod.ServiceClientSharedComponents;
import com.amazon.avod.http.service.HttpCaller;
import com.amazon.avod.service.AbstractServiceClient;
import com.amazon.avod.service.HttpCallerBuilder;
import com.amazon.avod.util.AVODServiceBackgroundThread;
import com.amazon.avod.watchlist.WatchlistResponseParser;
import com.amazon.avod.watchlist.WatchlistsResponse;
import com.google.common.collect.Maps;

import java.util.HashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class RemoveFromWatchlistServiceClient extends AbstractServiceClient<WatchlistsResponse> {

    private static final String NAME = "RemoveTitleFromList";

    private static final String PATH = "/cdp/discovery/" + NAME;

    public RemoveFromWatchlistServiceClient() {
        // A new caller is built from the shared components every time this client is constructed.
        super(newCaller(ServiceClientSharedComponents.getInstance()));
    }

    /**
     * Must be static because it runs as the argument to super(), before this instance exists, so
     * it cannot use instance members.
     */
    private static HttpCaller<WatchlistsResponse> newCaller(@Nonnull final ServiceClientSharedComponents components) {
       // Type witness: a generic call at the head of a chain would otherwise build a caller of Object.
       return components.<WatchlistsResponse>newHttpCallerBuilder()
                .withName(NAME)
                .withResponseParser(new WatchlistResponseParser())
                .withNoRetryPolicy()
                .withNoRetryClient()
                .withRequestBuilder(PATH, HttpCallerBuilder.HttpRequestType.GET)
                .build();
    }

    /**
     * Create and launch a background thread that calls the RemoveFromWatchlist service. When the
     * service completes, the given handler is invoked. Be sure to check the {@link Message#getData
     * data of the response Message} to make sure the service was successful.
     *
     * @param callback
     *          The {@link Handler Handler}, if any, to invoke upon completion of the service.
     */
    public void removeTitleFromWatchlist(@Nullable final Handler callback, @Nonnull final String titleId) {

        // Same parameters as the add call, including the fixed version "2".
        final HashMap<String, String> queryArguments = Maps.newHashMap();
        queryArguments.put("titleId", titleId);
        queryArguments.put("version", "2");

        final AVODServiceBackgroundThread removeFromWatchlistThread =
                new AVODServiceBackgroundThread(NAME, queryArguments, this, callback);
        // Returns at once. The result arrives only through the handler, and there is none when it
        // is null.
        removeFromWatchlistThread.start();
    }

}
