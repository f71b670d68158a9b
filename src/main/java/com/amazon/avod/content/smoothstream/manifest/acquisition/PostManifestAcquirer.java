package com.amazon.avod.content.smoothstream.manifest.acquisition;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.PlayableContent;
import com.amazon.avod.content.smoothstream.manifest.Manifest;
import com.amazon.avod.content.smoothstream.manifest.ManifestParser;
import com.amazon.avod.content.urlvending.ContentUrlSelector;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.playback.LifecycleProfiler;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.threading.Tickers;
import com.amazon.avod.util.DLog;
import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An acquirer that will read in saved manifests from files.
 */
public class PostManifestAcquirer implements ManifestAcquirerInterface {
    @Nonnull
    private final ManifestParser mParser;

    @Nonnull
    private final Stopwatch mStopwatch;

    /**
     * Keys are download times parsed from file names. The TreeMap keeps them in ascending order.
     */
    @Nonnull
    private final NavigableMap<Date, PostManifestFile> mStoredManifests;

    @Nonnull
    private final Date mStartTime;

    /*
    Dates of the stored manifests in ascending order.
     */
    @Nonnull
    private final ArrayList<Date> mSortedKeys;

    /*
    Takes an injected Stopwatch and map of stored manifests.
     */
    PostManifestAcquirer(@Nonnull final ManifestParser parser, @Nonnull final Stopwatch stopwatch, @Nonnull final TreeMap<Date, PostManifestFile> storedManifests) {
        mParser = Preconditions.checkNotNull(parser, "parser");
        mStopwatch = Preconditions.checkNotNull(stopwatch, "stopwatch");
        mStoredManifests = Preconditions.checkNotNull(storedManifests, "storedManifests");

        // An empty map makes firstKey() throw NoSuchElementException. At least one stored manifest
        // is therefore required, including when the input folder is missing.
        mStartTime = mStoredManifests.firstKey();
        // This snapshot of the ascending keys is only used to report the manifest's position in
        // the log.
        mSortedKeys = new ArrayList<Date>(mStoredManifests.keySet());
    }

    public PostManifestAcquirer(@Nonnull final ManifestParser parser) {
        this(parser, Stopwatch.createUnstarted(Tickers.androidTicker()), loadManifestsFromDisk());
    }

    /**
     * Load manifests from disk and parse date of creation from the file name.
     * @return A TreeMap of all of the postmanifest files.
     */
    private static TreeMap<Date, PostManifestFile> loadManifestsFromDisk() {
        DLog.logf("PostManifest: PostManifest enabled. We are replaying this title.");

        TreeMap<Date, PostManifestFile> storedManifests = new TreeMap<Date, PostManifestFile>();

        final File folder = new File(ManifestCapturerConfig.INSTANCE.getPostManifestInputFolder());
        // listFiles() returns null when the folder is missing or not a directory. In that case an
        // empty map is returned.
        final File[] manifestFiles = folder.listFiles();
        if (manifestFiles == null) {
            return storedManifests;
        }

        // Every file in the folder is treated as a manifest. Names that parse to the same
        // millisecond overwrite each other, so only the last one read is kept.
        for (File postManifest : manifestFiles) {
            PostManifestFile manifestFile = new PostManifestFile(postManifest.getAbsolutePath());
            storedManifests.put(manifestFile.getDate(), manifestFile);
        }

        DLog.logf("PostManifest: Loaded %s Manifests from Disk.", storedManifests.size());
        return storedManifests;

    }

    /**
     * Returns the manifest you would have seen if you started the stream from the beginning.
     * I.E. an hour into the stream. You get the 1 hour old manifest.
     */
    @Override
    public Manifest getManifestFromUrl(
            @Nonnull final ContentUrlSelector urlSelector,
            @Nonnull final String manifestUrl,
            @Nonnull final File manifestFilePath,
            @Nonnull final PlayableContent playableContent,
            @Nonnull final ContentSessionType contentSessionType,
            boolean flushNonDrmKcmResponseCache,
            @Nonnull final DrmScheme drmSchemeType,
            @Nonnull final LifecycleProfiler profiler,
            @Nullable final String consumptionId,
            @Nonnull final ContentType contentType) throws ContentException {
        // We don't actually know the time when the title started until we start playing.
        if (!mStopwatch.isRunning()) {
            // Elapsed time counts from the first manifest request. Later calls keep counting from
            // there and never restart.
            mStopwatch.start();
        }

        long currentElapsedMillis = mStopwatch.elapsed(TimeUnit.MILLISECONDS);

        Date desiredDate = getRecordedManifestForElapsedTime(currentElapsedMillis);
        PostManifestFile correctManifest = mStoredManifests.get(desiredDate);

        //page is 1 indexed instead of 0 indexed so increment index by 1.
        DLog.logf("PostManifest: Loading manifest %s of %s \n", Arrays.binarySearch(mSortedKeys.toArray(), desiredDate) + 1, mSortedKeys.size());

        return mParser.parse(correctManifest.getByteBuffer(), drmSchemeType);
    }

    @Override
    public void shutdown() {
        // Nothing to clean up
    }

    /**
     * @param elapsedMillis The millis that have elapsed since the content started playing.
     * @return          The key of the latest stored manifest at or before the given elapsed time.
     */
    protected Date getRecordedManifestForElapsedTime(long elapsedMillis) {
        // Example: if the first manifest is at 1000000 ms and 30000 ms have elapsed, the target is
        // 1030000 ms. The latest key at or before that is chosen. The target is never before
        // firstKey, so floorEntry never returns null here.
        Date elapsedDate = new Date(mStartTime.getTime() + elapsedMillis);

        DLog.logf("PostManifest: Loading manifest at target date %s\n", elapsedDate.toString());

        return mStoredManifests.floorEntry(elapsedDate).getKey();
    }

    /**
     * Represents a postmanifest from disk.
     */
    static class PostManifestFile {
        @Nonnull
        private final Date mTimeOfDownload;

        @Nonnull
        private final String mMPD;

        PostManifestFile(@Nonnull final String filename) {
            Preconditions.checkNotNull(filename, "filename");

            final File manifestFile = new File(filename);
            // The file name must be a bare epoch-millisecond number such as 1500000000000.
            // Anything else throws NumberFormatException.
            long mTimeOfDownloadInMillis = Long.parseLong(manifestFile.getName());
            mTimeOfDownload = new Date(mTimeOfDownloadInMillis);

            String mpd;
            try {
                // The whole file is read into memory once, when the acquirer loads.
                mpd = Files.toString(manifestFile, Charsets.UTF_8);
            } catch (IOException e) {
                // A read failure surfaces as an unchecked exception and aborts loading the whole
                // folder.
                throw new RuntimeException("unable to parse " + filename);
            }
            mMPD = mpd;
        }

        Date getDate() {
            return mTimeOfDownload;
        }

        ByteBuffer getByteBuffer() {
            // A fresh array and buffer are made on each call, so the parser can consume the buffer
            // without affecting later calls.
            return ByteBuffer.wrap(mMPD.getBytes(Charsets.UTF_8));
        }
    }
}
