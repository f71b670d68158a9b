package com.amazon.avod.service.downloadaction;

import com.amazon.avod.userdownload.DownloadAction;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import javax.annotation.Nonnull;

/**
 * Container object that represents the DownloadActions for multiple videos and
 * provides methods to interact with the [assetId, downloadAction] data returned
 * by the corresponding service call.
 */
class DownloadActions {

    /**
     * Keys are title IDs. An absent value means the service gave no usable action. An empty map
     * means parsing failed.
     */
    private final ImmutableMap<String, Optional<DownloadAction>> mTitleToDownloadActionMapping;


    /**
     * Initializes an empty map of title IDs to DownloadActions.
     */
    public DownloadActions() {
        // Used by the response handler when the body cannot be parsed.
        this(ImmutableMap.<String, Optional<DownloadAction>>of());
    }

    /**
     * Initializes a mapping of title IDs to downloadActions.
     *
     * @param downloadActions Mapping of title IDs to the corresponding DownloadActions.
     *
     * @throws NullPointerException if any argument is null.
     */
    public DownloadActions(@Nonnull final ImmutableMap<String, Optional<DownloadAction>> downloadActions) {
        mTitleToDownloadActionMapping = Preconditions.checkNotNull(downloadActions, "downloadActions");
    }

    /**
     * Returns mapping of title IDs to the corresponding Optional#DownloadAction.
     */
    public ImmutableMap<String, Optional<DownloadAction>> getDownloadActions() {
        return mTitleToDownloadActionMapping;
    }
}
