/*
 * Turns a JSON watchlists body into a WatchlistsResponse. It reads the message, the stated list
 * count and the listInfo array, converting each array element with UserListMetadata.fromJSON into
 * an immutable list in array order.
 */
package com.amazon.avod.watchlist;

import com.amazon.avod.core.UserListMetadata;
import com.amazon.avod.net.ATVJsonServiceResponseParser;
import com.google.common.collect.ImmutableList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Defines a parser for watchlists responses.
 */
public class WatchlistResponseParser extends ATVJsonServiceResponseParser<WatchlistsResponse> {
    /**
     * {@inheritDoc}
     */
    @Override
    protected WatchlistsResponse parseJsonBody(final JSONObject jsonObject) throws JSONException {
        return getList(jsonObject);
    }
    
    private WatchlistsResponse getList(final JSONObject jsonObject) throws JSONException {
        // A null body gives a null response rather than an exception.
        if (jsonObject == null) {
            return null;
        }
        
        // A missing message or count falls back to the optString and optInt defaults, but a
        // missing or non-array listInfo makes getJSONArray throw JSONException.
        final String message = jsonObject.optString("message");
        // The count is taken as sent and is not checked against the length of listInfo.
        final int numListsInResponse = jsonObject.optInt("numListsInResponse");
        final JSONArray listInfoJsonArray = jsonObject.getJSONArray("listInfo");

        final ImmutableList.Builder<UserListMetadata> watchlistsMetadataBuilder = ImmutableList.builder();

        for (int i = 0; i < listInfoJsonArray.length(); i++) {
            // An element that is not a JSON object makes getJSONObject throw, which abandons the
            // whole parse.
            final UserListMetadata curListMetadata = UserListMetadata.fromJSON(listInfoJsonArray.getJSONObject(i));
            watchlistsMetadataBuilder.add(curListMetadata);
        }

        return new WatchlistsResponse(message, watchlistsMetadataBuilder.build(), numListsInResponse);
    }
}
