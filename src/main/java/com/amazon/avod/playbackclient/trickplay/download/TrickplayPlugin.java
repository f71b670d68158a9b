/*
 * Acts as a content fetcher plugin. After init supplies the context, getFirstAction hands back the
 * single DownloadAction. Its call uses the BIF on disk, or downloads it from the first trickplay
 * URL in the cached playback resources, then splits it into one JPEG per index entry and builds a
 * TrickplayIndex. Every path through call ends in finish, which stores the outcome in mResult.
 * isComplete and getResult read that value, and clear resets it.
 */
package com.amazon.avod.playbackclient.trickplay.download;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.download.plugin.ContentFetcherPlugin;
import com.amazon.avod.media.download.plugin.ContentFetcherPluginContext;
import com.amazon.avod.media.download.plugin.DownloadData;
import com.amazon.avod.media.download.plugin.PluginLoadStatus;
import com.amazon.avod.media.download.plugin.PluginLoadStatusImpl;
import com.amazon.avod.media.download.plugin.PluginLogConstants.DownloadError;
import com.amazon.avod.media.download.plugin.action.ContentFetcherPluginAction;
import com.amazon.avod.media.download.plugin.action.ContentPluginActionResult;
import com.amazon.avod.media.download.plugin.action.RetriablePluginDownloader;
import com.amazon.avod.media.download.plugin.reporting.PluginErrorType;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.service.cache.PlayerResourcesCache;
import com.amazon.avod.media.service.cache.PlayerResourcesCacheRequest;
import com.amazon.avod.playbackclient.trickplay.TrickplayIndex;
import com.amazon.avod.playbackclient.utils.VideoMaterialTypeUtils;
import com.amazon.avod.playbackresource.PlaybackResources;
import com.amazon.avod.util.DLog;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Fetches a title's seek preview images: the BIF file named by the title's playback resources is
 * taken from disk or downloaded, and its images are written out one file each and indexed by
 * timecode. {@link #getResult()} tells how it went.
 */
public class TrickplayPlugin implements ContentFetcherPlugin {
    /** A BIF file starts with these bytes. */
    private static final byte[] BIF_MAGIC = {(byte) 0x89, 'B', 'I', 'F', 0x0d, 0x0a, 0x1a, 0x0a};
    /**
     * The index of image entries starts right after this fixed-size header.
     */
    private static final int BIF_HEADER_SIZE = 64;
    /**
     * Timestamp value of the last index entry; that entry's offset marks where the final image
     * ends.
     */
    private static final long BIF_INDEX_END = 0xffffffffL;
    /**
     * Passed to the downloader as the time limit for fetching the BIF file.
     */
    private static final TimeSpan DOWNLOAD_TIMEOUT = TimeSpan.fromSeconds(30);
    private static final int DOWNLOAD_PRIORITY = 0;
    /**
     * Both names resolve under the context's storage path, so a BIF kept there from an earlier run
     * is reused, and each run writes its images into the same folder.
     */
    private static final String BIF_FILE = "trickplay.bif";
    private static final String IMAGE_DIR = "trickplay";

    /**
     * Handed to the plugin framework through getLock.
     */
    private final Object mLock = new Object();
    private final DownloadAction mDownloadAction;
    /**
     * Set by init, which also passes the context to the download action; getFirstAction throws
     * IllegalStateException while it is null.
     */
    private ContentFetcherPluginContext mPluginContext;
    /**
     * Written by the download action in finish and read by isComplete and getResult, possibly from
     * other threads, hence volatile. Null means no run has finished since construction or the last
     * clear.
     */
    private volatile TrickplayLoadingResponse mResult;

    protected TrickplayPlugin(@Nonnull final DownloadService downloadService) {
        mDownloadAction = new DownloadAction(Preconditions.checkNotNull(downloadService, "downloadService"));
    }

    @Override
    public void init(@Nonnull final ContentFetcherPluginContext context) {
        mPluginContext = Preconditions.checkNotNull(context, "context");
        mDownloadAction.init(context);
    }

    @Nonnull
    @Override
    public Object getLock() {
        return mLock;
    }

    @Override
    public boolean isComplete() {
        return mResult != null;
    }

    @Nullable
    @Override
    public ContentFetcherPluginAction getFirstAction() {
        Preconditions.checkState(mPluginContext != null, "Must initialize the plugin context");
        return mDownloadAction;
    }

    @Nonnull
    @Override
    public Optional<ContentFetcherPluginAction> getCleanupAction() {
        return Optional.absent();
    }

    @Override
    public void clear() {
        // After this, isComplete is false and getResult returns the cancelled fallback until the
        // next run finishes.
        mResult = null;
    }

    /**
     * @return how the last run went; not loaded before a run finished
     */
    @Nonnull
    public TrickplayLoadingResponse getResult() {
        // Read once into a local so the null check and the return see the same value even if clear
        // runs concurrently.
        final TrickplayLoadingResponse result = mResult;
        return result != null ? result : new TrickplayLoadingResponse(
                PluginLoadStatusImpl.Factory.buildCancelledStatus(PluginLoadStatus.Availability.UNAVAILABLE,
                        PluginLoadStatus.Source.NETWORK, PluginLoadStatus.CancellationReason.CONTENT_UNAVAILABLE),
                Optional.<TrickplayIndex>absent());
    }

    /**
     * The outcome of a run: its status and, when images were found, their index.
     */
    public static class TrickplayLoadingResponse {
        private final PluginLoadStatus mLoadingStatus;
        private final Optional<TrickplayIndex> mTrickplayIndex;
        /**
         * Only the successful path records a size; cancelled and errored responses use the
         * two-argument constructor and so hold -1.
         */
        private final long mBifFileSize;

        public TrickplayLoadingResponse(@Nonnull final PluginLoadStatus loadingStatus,
                @Nonnull final Optional<TrickplayIndex> trickplayIndex) {
            this(loadingStatus, trickplayIndex, -1);
        }

        /**
         * @param bifFileSize the BIF file's size in bytes, -1 when unknown
         */
        public TrickplayLoadingResponse(@Nonnull final PluginLoadStatus loadingStatus,
                @Nonnull final Optional<TrickplayIndex> trickplayIndex, final long bifFileSize) {
            mLoadingStatus = Preconditions.checkNotNull(loadingStatus, "loadingStatus");
            mTrickplayIndex = Preconditions.checkNotNull(trickplayIndex, "trickplayIndex");
            mBifFileSize = bifFileSize;
        }

        /**
         * @return the BIF file's size in bytes, -1 when unknown
         */
        public long getBifFileSize() {
            return mBifFileSize;
        }

        @Nonnull
        public PluginLoadStatus getLoadingStatus() {
            return mLoadingStatus;
        }

        @Nonnull
        public Optional<TrickplayIndex> getTrickplayIndex() {
            return mTrickplayIndex;
        }
    }

    private class DownloadAction extends RetriablePluginDownloader {
        DownloadAction(@Nonnull final DownloadService downloadService) {
            super(downloadService);
        }

        @Override
        public ContentPluginActionResult call() {
            final ContentFetcherPluginContext context = getPluginContext();
            Preconditions.checkState(context != null, "Must initialize the plugin context");
            // No further action is chained after this one, whatever the outcome.
            setNextAction(null);
            final TrickplayPluginLog.Builder log = TrickplayPluginLog.newBuilder()
                    .withAsin(context.getTitleId())
                    .isTrailer(context.isTrailer());
            final String bifUrl = getBifUrl(context.getVideoSpecification());
            final File bifFile = new File(context.getStoragePath(), BIF_FILE);
            // An existing BIF under the storage path is used as is and skips the network; the
            // source then becomes DISK, which also goes into every status built below.
            final PluginLoadStatus.Source source = bifFile.exists() ? PluginLoadStatus.Source.DISK : PluginLoadStatus.Source.NETWORK;
            log.withBifFileSource(source);
            if (source == PluginLoadStatus.Source.NETWORK) {
                // Without a URL (no cached resources, or none listing a trickplay URL), the run
                // ends as cancelled and unavailable rather than as an error.
                if (bifUrl == null) {
                    log.withTrickplayServerDisabled();
                    return finish(log, cancelled(source), "The title has no trickplay images");
                }
                log.withTrickplayServerEnabled().withBifFromUrl(bifUrl);
                final DownloadData<File> download = downloadFileDataFromURL(bifFile, bifUrl, DOWNLOAD_TIMEOUT, DOWNLOAD_PRIORITY);
                // A download that yields no file counts as an error, so finish returns a failed
                // action result.
                if (download.getDownloadData() == null) {
                    log.withBifDownloadError(DownloadError.NULL_FILE);
                    return finish(log, errored(source), "Trickplay file download failed");
                }
                // Negative download times are logged as 0.
                log.withBifFileLoadTime(Math.max(0, download.getDownloadTime()));
            }
            // For a disk source this is the kept file's size; after a download it is the size of
            // the fresh file.
            log.withBifFileSize(bifFile.length());
            try {
                final Stopwatch parseTime = Stopwatch.createStarted();
                // Images go into a trickplay folder beside the BIF; TrickplayIndex sorts them by
                // timecode, so their order in the file does not matter.
                final TrickplayIndex index = new TrickplayIndex(extractImages(bifFile, new File(context.getStoragePath(), IMAGE_DIR), log));
                log.withParseImagesTime(parseTime.elapsed(TimeUnit.MILLISECONDS));
                return finish(log, new TrickplayLoadingResponse(PluginLoadStatusImpl.Factory.buildGenericStatus(
                        PluginLoadStatus.Availability.AVAILABLE, PluginLoadStatus.Status.LOADED, source), Optional.of(index), bifFile.length()),
                        "Trickplay images loaded");
            } catch (final IOException | IllegalArgumentException e) {
                DLog.exceptionf(e, "Could not read trickplay file %s", bifFile);
                // With the unreadable file gone, the next run finds nothing on disk and downloads
                // it again if a URL is available.
                bifFile.delete();
                log.withCreateManifestException(e);
                return finish(log, errored(source), "Trickplay file unreadable");
            }
        }

        /**
         * The single exit of call: it publishes the response to mResult before logging. Any status
         * other than ERRORED, such as a cancelled one, gives a successful action result.
         */
        private ContentPluginActionResult finish(@Nonnull final TrickplayPluginLog.Builder log,
                @Nonnull final TrickplayLoadingResponse result, @Nonnull final String message) {
            mResult = result;
            DLog.logf("Trickplay: %s (%s)", message, log.build());
            final boolean loaded = result.getLoadingStatus().getStatus() != PluginLoadStatus.Status.ERRORED;
            return loaded ? createSuccessfulResult(message) : createFailedResult(message);
        }
    }

    /**
     * Used when there is nothing to fetch: marked UNAVAILABLE, with reason CONTENT_UNAVAILABLE.
     */
    private static TrickplayLoadingResponse cancelled(@Nonnull final PluginLoadStatus.Source source) {
        return new TrickplayLoadingResponse(PluginLoadStatusImpl.Factory.buildCancelledStatus(
                PluginLoadStatus.Availability.UNAVAILABLE, source, PluginLoadStatus.CancellationReason.CONTENT_UNAVAILABLE),
                Optional.<TrickplayIndex>absent());
    }

    /**
     * Used when fetching or parsing fails: unlike cancelled, availability stays AVAILABLE, and the
     * error type is RUNTIME.
     */
    private static TrickplayLoadingResponse errored(@Nonnull final PluginLoadStatus.Source source) {
        return new TrickplayLoadingResponse(PluginLoadStatusImpl.Factory.buildErrorStatus(
                PluginLoadStatus.Availability.AVAILABLE, source, PluginErrorType.RUNTIME), Optional.<TrickplayIndex>absent());
    }

    /**
     * @return the first trickplay file URL of the title's playback resources, or null
     */
    @Nullable
    private static String getBifUrl(@Nonnull final VideoSpecification spec) {
        // Looks up playback resources by title id, material type, primary audio track and playback
        // token; an absent result means no URL.
        final Optional<PlaybackResources> resources = PlayerResourcesCache.getInstance().getResources(
                new PlayerResourcesCacheRequest(spec.getTitleId(),
                        VideoMaterialTypeUtils.fromPlayersContentType(spec.getContentType()),
                        spec.getPrimaryAudioTrackId(), spec.getPlaybackToken()));
        if (!resources.isPresent()) {
            return null;
        }
        // When several trickplay URLs are listed, the first one the map's value iterator yields is
        // used.
        final Iterator<String> urls = resources.get().getTrickplayUrls().values().iterator();
        return urls.hasNext() ? urls.next() : null;
    }

    /**
     * Writes each image of a BIF file (header, then an index of timestamp/offset pairs ended by
     * 0xffffffff, then the JPEGs) into the folder.
     */
    @Nonnull
    static List<TrickplayIndex.TrickplayImage> extractImages(@Nonnull final File bifFile, @Nonnull final File imageDir,
            @Nonnull final TrickplayPluginLog.Builder log) throws IOException {
        // Try-with-resources closes the file on every path, including the exceptions thrown below.
        try (RandomAccessFile bif = new RandomAccessFile(bifFile, "r")) {
            final byte[] magic = new byte[BIF_MAGIC.length];
            bif.readFully(magic);
            // A wrong magic throws IllegalArgumentException, which call catches alongside
            // IOException.
            Preconditions.checkArgument(Arrays.equals(magic, BIF_MAGIC), "Not a BIF file");
            // Milliseconds per timestamp unit; 0 means one second.
            bif.seek(16);
            // For example, a stored 2000 turns timestamp 5 into 10000 ms, while a stored 0 turns
            // it into 5000 ms.
            final long separation = readUnsignedIntLE(bif);
            final long timestampMultiplier = separation == 0 ? 1000 : separation;
            bif.seek(BIF_HEADER_SIZE);
            // Each entry is {timestamp, byte offset}; the terminating entry is kept too, because
            // its offset ends the last image.
            final List<long[]> entries = new ArrayList<>();
            long timestamp;
            // Reads entries until the terminator; a file without one runs to its end, and readInt
            // then throws EOFException, an IOException.
            do {
                timestamp = readUnsignedIntLE(bif);
                entries.add(new long[] {timestamp, readUnsignedIntLE(bif)});
            } while (timestamp != BIF_INDEX_END);
            // Throws only if the folder neither exists nor can be created; an existing folder is
            // reused, and same-named images in it are overwritten.
            if (!imageDir.isDirectory() && !imageDir.mkdirs()) {
                throw new IOException("Cannot create " + imageDir);
            }
            final List<TrickplayIndex.TrickplayImage> images = new ArrayList<>();
            // Pairs each entry with the next: an image spans from its offset to the next entry's
            // offset, so offsets 1000 and 4500 give a 3500-byte image. This means n images need
            // n+1 entries, and the terminator yields no image.
            for (int i = 0; i + 1 < entries.size(); i++) {
                final long offset = entries.get(i)[1];
                final byte[] image = new byte[(int) (entries.get(i + 1)[1] - offset)];
                bif.seek(offset);
                bif.readFully(image);
                // Files are named by index position (0.jpg, 1.jpg and so on), not by timecode.
                final File imageFile = new File(imageDir, i + ".jpg");
                Files.write(image, imageFile);
                images.add(new TrickplayIndex.TrickplayImage(entries.get(i)[0] * timestampMultiplier, imageFile));
                log.withNewParsedImage();
            }
            return images;
        }
    }

    private static long readUnsignedIntLE(@Nonnull final RandomAccessFile file) throws IOException {
        // RandomAccessFile.readInt reads big-endian, so the bytes are reversed for the file's
        // little-endian order. The result is then masked so the top bit is not a sign: bytes 01 00
        // 00 00 give 1, and ff ff ff ff gives 4294967295, matching BIF_INDEX_END.
        final int value = file.readInt();
        return Integer.reverseBytes(value) & 0xffffffffL;
    }
}
