package com.amazon.avod.insights;

import com.amazon.bolthttp.HttpResponse;

import java.net.HttpURLConnection;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A {@link HttpResponse.Handler} to process {@link HttpResponse}s from an Insights HTTP request.
 */
public class InsightsResponseHandler implements HttpResponse.Handler<Void> {

    /**
     * Processes the {@link HttpResponse}. Returns normally if the {@link HttpResponse} was successful. Otherwise,
     * throws a {@link InsightsFailureType.InsightsException} specific to the {@link HttpResponse}'s error.
     *
     * @throws InsightsFailureType.InsightsException if the {@link HttpResponse} was unsuccessful.
     */
    @Nullable
    @Override
    public Void process(@Nonnull final HttpResponse response) throws InsightsFailureType.InsightsException {
        final int responseCode = response.getResponseCode();

        // Only 200 counts as success. Any other code, other 2xx codes included, throws the
        // exception mapped by fromResponseCode.
        if (responseCode != HttpURLConnection.HTTP_OK) {
            throw InsightsFailureType.fromResponseCode(responseCode).newException(response.getResponseMessage(), responseCode);
        }
        // Nothing to return.
        return null;
    }
}
