package com.amazon.avod.watchlist.service;

import android.os.Handler;

import com.amazon.avod.http.service.HttpServiceClient;
import com.amazon.avod.service.HttpCallerBuilder;
import com.amazon.avod.service.HttpServiceClientBuilder;
import com.amazon.avod.util.AVODServiceBackgroundThread;
import com.amazon.avod.watchlist.WatchlistResponseParser;
import com.amazon.avod.watchlist.WatchlistsResponse;
import com.google.common.collect.Maps;

import java.util.HashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class AddToWatchlistServiceClient {

    /**
     * Each instance builds its own client with no retries, so a failed call is reported once
     * through the handler. NAME and PATH are static, so they are set before this runs even though
     * they are declared later.
     */
    private final HttpServiceClient<WatchlistsResponse> mServiceClient = HttpServiceClientBuilder.<WatchlistsResponse>newBuilder()
            .withName(NAME)
            .withResponseParser(new WatchlistResponseParser())
            .withNoRetryPolicy()
            .withNoRetryClient()
            .withRequestBuilder(PATH, HttpCallerBuilder.HttpRequestType.GET)
            .build();

    private static final String NAME = "AddTitleToList";

    private static final String PATH = "/cdp/discovery/" + NAME;

    /**
     * Create and launch a background thread that calls the AddToWatchlist service. When the
     * service completes, the given handler is invoked. Be sure to check the {@link Message#getData
     * data of the response Message} to make sure the service was successful.
     *
     * @param callback
     *          The {@link Handler Handler}, if any, to invoke upon completion of the service.
     */
    public void addTitleToWatchlist(@Nullable final Handler callback, @Nonnull final String titleId) {
        // Sent as GET query parameters. The version is always "2", whatever the title.
        final HashMap<String, String> queryArguments = Maps.newHashMap();
        queryArguments.put("titleId", titleId);
        queryArguments.put("version", "2");

        final AVODServiceBackgroundThread addToWatchlistThread =
                new AVODServiceBackgroundThread(NAME, queryArguments, mServiceClient, callback);
        // Returns at once. The outcome is seen only through the handler, and there is none when it
        // is null.
        addToWatchlistThread.start();
    }
}
