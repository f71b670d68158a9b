package com.amazon.avod.content.dash.quality.heuristic;

/**
 * An interface for handling the download requests from the Heuristics engine
 */
public interface HeuristicsCallbacks {
    /** Value returned internally when error is encountered during start download **/
    long DOWNLOAD_HANDLE_VALUE_INTERNAL_ERROR = -2;
    /** Value indicating fragment was downloaded **/
    long DOWNLOAD_HANDLE_VALUE_FRAGMENT_DOWNLOADED = -3;
    /** Value indicating fragment being downloaded **/
    long DOWNLOAD_HANDLE_VALUE_FRAGMENT_DOWNLOADING = -4;
    /** Value indicating callback has been stopped **/
    long DOWNLOAD_HANDLE_VALUE_CALLBACK_STOPPED = -5;

    /** Value returned to indicate bitrate not found in bitrate look up **/
    int NOT_FOUND_BITRATE = 1;

    /**
     * Each method takes the stream index, so one implementation can serve several streams or a
     * composite can route by index.
     */
    boolean cancelDownload(int streamIndex, int byteOffset, long downloadHandle);

    /**
     * Returns a download handle. The values -2 to -5 are reserved status codes, and the composite
     * returns -2 for an unknown stream.
     */
    long startDownload(int streamIndex, int fragment, int qualityIndex, long durationInHundredNanoSeconds, long currentDownloadBandwidthBytesPerSecond, FragmentType fragmentType);

    long bufferedDuration(int streamIndex);

    long maxAvailableBufferDuration(int streamIndex);

    long availableBufferSize(int streamIndex);

    int missingFragment(int streamIndex, int desiredIndex);

    int highestQualityObtained(int streamIndex, int fragmentIndex);

    int consumptionHead(int streamIndex);

    int streamBehavior(int streamIndex);

    long fragmentStartTime(int streamIndex, int fragmentIndex);

    long fragmentDurationTime(int streamIndex, int fragmentIndex);

    int fragmentQualityCount(int streamIndex, int fragmentIndex);

    int fragmentBitrate(int streamIndex, int fragmentIndex, int qualityIndex);

    long fragmentSize(int streamIndex, int fragmentIndex, int qualityIndex);

    int fragmentCount(int streamIndex);

    /**
     * Takes no stream index. The composite answers it from its first registered callbacks.
     */
    int averageBandwidthBps();

    int streamType(int streamIndex);
}
