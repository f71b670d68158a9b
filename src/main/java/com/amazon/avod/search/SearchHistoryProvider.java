package com.amazon.avod.search;

import android.app.SearchManager;
import android.content.SearchRecentSuggestionsProvider;
import android.net.Uri;

/**
 * SearchRecentSuggestionsProvider provider for search history.
 */
public class SearchHistoryProvider extends SearchRecentSuggestionsProvider {

    /**
     * Authority for the DB content provider
     */
    public static final String AUTHORITY = "com.amazon.avod.searchhistory";

    /**
     * Access for the DB content provider
     */
    public static final int MODE = DATABASE_MODE_QUERIES;

    /**
     * Constructor
     */
    public SearchHistoryProvider() {

        // setupSuggestions must run in the constructor. AUTHORITY has to match the authority
        // declared for this provider, and DATABASE_MODE_QUERIES stores only the query text.
        super();

        //AUTHORITY of this content provider.
        setupSuggestions(AUTHORITY, MODE);
    }

    /**
     * Uri to the search suggestion content provider
     */
    public static final Uri CONTENT_URI =
            Uri.parse("content://" + AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY);

}
