package com.amazon.avod.core;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One of the user's lists (a watchlist) as a list service names it in a response's listInfo.
 */
public class UserListMetadata {
    private final String mListId;
    private final String mListName;
    private final int mNumItems;

    UserListMetadata(@Nonnull final String listId, @Nonnull final String listName, final int numItems) {
        mListId = Preconditions.checkNotNull(listId, "listId");
        mListName = Preconditions.checkNotNull(listName, "listName");
        mNumItems = numItems;
    }

    /**
     * Reads one listInfo element: listId is required; listName and numItems are optional.
     */
    @Nonnull
    public static UserListMetadata fromJSON(@Nonnull final JSONObject json) throws JSONException {
        return new UserListMetadata(json.getString("listId"), json.optString("listName"), json.optInt("numItems"));
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("listId", mListId)
                .add("listName", mListName)
                .add("numItems", mNumItems)
                .toString();
    }
}
