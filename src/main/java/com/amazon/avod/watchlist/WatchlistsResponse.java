package com.amazon.avod.watchlist;

import com.amazon.avod.core.UserListMetadata;
import com.google.common.collect.ImmutableList;

/**
 * Defines a watchlists response.
 */
public class WatchlistsResponse {
    private final String mMessage;
    /**
     * The count as reported by the service. It is never checked against mLists.size().
     */
    private final int mNumListsInResponse;
    /**
     * Immutable, so it can be handed out by getLists without copying.
     */
    private final ImmutableList<UserListMetadata> mLists;
    
    /**
     * Initializes a new instance of the {@link WatchlistsResponse} class.
     * 
     * @param message A human-readable status message.
     * @param lists An immutable list of metadata instances representing 
     *        info about the current user's Watchlists. 
     * @param numListsInResponse The number of metadata objects present in
     *        the <code>lists</code> field.
     */
    public WatchlistsResponse(final String message, final ImmutableList<UserListMetadata> lists, final int numListsInResponse) {
        // Stored as given. From WatchlistResponseParser this may be empty when the response has no
        // message.
        mMessage = message;
        // No null check is made here; WatchlistResponseParser always passes a built list, possibly
        // empty.
        mLists = lists;
        mNumListsInResponse = numListsInResponse;
    }
    
    /**
     * A human-readable status message.
     * @return a human-readable status message
     */
    public String getMessage() {
        return mMessage;
    }
    
    /**
     * The number of metadata objects present in the <code>lists</code> field.
     * @return the number of metadata objects present in the <code>lists</code> field
     */
    public int getNumListsInResponse() {
        return mNumListsInResponse;
    }

    /**
     * An immutable list of metadata instances representing 
     * info about the current user's Watchlists. 
     * @return metadata instances representing info about the current user's Watchlists
     */
    public ImmutableList<UserListMetadata> getLists() {
        return mLists;
    }
}
