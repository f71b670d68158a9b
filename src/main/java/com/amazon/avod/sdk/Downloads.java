package com.amazon.avod.sdk;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The Downloads interface provides APIs for interacting with downloads. The general function of
 * this interface is to provide a means for queueing and updating the current queue.
 */
public interface Downloads {

    /**
     * A call to determine if this objects is in a connected state to the services.
     *
     * @return true if the objects is in a connected state to the services.
     *         false if the objects is not connected to the services.
     */
    boolean isConnected();

    /**
     * A call to connect to any services necessary for this object to function properly. This must
     * be called before any other services can be utilized.
     *
     * @return true if the objects was not connected and is connected as the result of this call
     */
    boolean connect();

    /**
     * Determine if the current environment is declared capable of playing HD level content.
     *
     * @return true if the current environment is declared capable of playing HD level content,
     *         false otherwise.
     */
    boolean canPlayHd();

    /**
     * Gets the maximum preferred bitrate for all downloads on this device.
     *
     * @param downloadKey which identifies the customer and downloaded title
     *
     * @return maximum preferred bitrate for all downloads on this device. Higher number means
     *         better quality.
     */
    int getMaxPreferredDeviceBitrate(String downloadKey);

    /**
     * Gets the bitrate for the specified downloadBitrate parameter.
     *
     * @param downloadBitrate - one of supported bitrates
     *
     * @return bitrate for the specified requested resolution parameter.
     */
    int getBitrateForKey(Constants.Bitrates downloadBitrate);

    /**
     * Query the state of the list of assets.
     *
     * @param downloadKeys The list of things to query. Each string must be formatted appropriately.
     *
     * @return The current state of all the items queried.
     */
    Collection<DownloadStatus> query(String... downloadKeys);

    /**
     * Query the downloadability of the list title for the specified owner
     *
     * @param titleIds The list of titleIds to query.
     *
     * @return A map of titleId to downloadability state. There is no guarantee that the map will
     *         contain the input strings as key, meaning there is no guarantee that the returned
     *         map will have the same size as the input collection.
     *
     * @throws OperationFailedException indicating an error occurred.
     */
    Map<String, DownloadabilityState> getDownloadabilityState(List<String> titleIds) throws OperationFailedException;

    /**
     * Inserts a new asset into the queue for downloading.
     *
     * @param downloadRequest that contains all the very specific information about the asset to be downloaded.
     *
     * @return The key associated with this asset. If a key is returned, then the entry successfully
     *         made it to the queue. Use this key to query on the status of an asset.
     *
     * @throws EnqueueFailedException if the request could not be enqueued.
     */
    String enqueue(DownloadRequest downloadRequest) throws EnqueueFailedException;

    /**
     * This will remove an asset or set of assets from the list of assets to be downloaded. Any
     * assets that were going to be downloaded, are in the progress of downloading, or are
     * completely downloaded will be halted or stopped if necessary and completely removed from the
     * device.
     *
     * @param downloadKeys The list of asset keys to be removed.
     *
     * @return The list of keys that were successfully removed.
     */
    List<String> remove(String... downloadKeys);

    /**
     * @deprecated It is not accurate to guess the bitrate of downloads based on device tier.
     *
     * Returns the preferred bitrate for the specified video format.
     * @param format - Video format that is supported by the SDK
     * @return bitrate for the specified video format
     */
    @Deprecated
    int getPreferredBitrate(VideoFormat format);

    /**
     * Returns the list of downloads which are currently on the device with metadata for each
     * download.
     *
     * @return {@link DownloadDetails} for all downloads which are currently managed by the SDK.
     *
     * @throws OperationFailedException if there is an error getting download details from download
     *                                  manager
     */
    Collection<DownloadDetails> getAllDownloadDetails() throws OperationFailedException;

    /**
     * Returns the list of downloads which are currently on the device with metadata for each download
     * and satisfy filter criteria.
     *
     * @param detailsFilter to be applied
     *
     * @return {@link DownloadDetails} corresponding to the filter criteria applied.
     *
     * @throws OperationFailedException if there is an error getting download details from download
     *                                  manager.
     */
    Collection<DownloadDetails> getDownloadDetails(DownloadDetailsFilter detailsFilter) throws OperationFailedException;

    /**
     * Invokes clean up of all resources.
     */
    void cleanup();

    /**
     * Enables downloading.
     *
     * @return true if the download queue is enabled, false otherwise
     */
    boolean enableDownloadQueue();

    /**
     * Disables downloading
     *
     * @return true if the download queue is disabled, false otherwise
     */
    boolean disableDownloadQueue();
}
