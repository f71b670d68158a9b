package com.amazon.video.sdk.avod.playbackclient.trickplay;

import android.graphics.drawable.Drawable;

import com.amazon.avod.playbackclient.trickplay.TrickplayIndex;
import com.amazon.avod.threading.ATVAndroidAsyncTask;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Utility class responsible for loading Trickplay image files on a background thread.  Appropriate
 * image files are chosen based on the playhead position
 *
 */
public class TrickplayImageLoader {

    // Index containing Trickplay metadata to support image selection
    private TrickplayIndex mTrickplayIndex;

    // Currently active background task loading images
    private ImageLoaderTask mImageLoaderTask;

    // TrickplayImage loader listener
    private ImageLoaderListener mTrickplayImageLoaderListener;

    /**
     *  Defines an interface that defines the contract for communicating that a timecode drawable is
     *  available.
     */
    public interface ImageLoaderListener {

        /** Called when a new timecode drawable is available */
        void onImageAvailable(final Drawable drawable);

    }

    /**
     * Construct the image loader utility.
     *
     * @param trickplayIndex
     *            Metadata needed for loading appropriate images
     * @param imageLoaderListener
     *            Listener for image loaded event. Normally the TrickplaySeekThumbHandler
     */
    public TrickplayImageLoader(@Nonnull final TrickplayIndex trickplayIndex,
                                final ImageLoaderListener imageLoaderListener) {

        // Verify that trickplayIndex is valid
        mTrickplayIndex = Preconditions.checkNotNull(trickplayIndex,
                                                     "Must register a valid TrickplayIndex.");

        // Store reference to image loaded listener
        mTrickplayImageLoaderListener = imageLoaderListener;
    }

    /**
     * Handles loading the trickplay image into a drawable object off of the main UI thread..
     *
     * @param timeOffsetMs
     *            The SeeKBar playhead position
     */
    public void loadImageAsync(long timeOffsetMs) {
        // An AsyncTask can only be executed once, so a new task is created for every request
        mImageLoaderTask = new ImageLoaderTask();
        // Each call starts another task without cancelling the one before, and only the newest
        // task is kept. Earlier tasks still run to completion and deliver their results.
        mImageLoaderTask.execute(timeOffsetMs);
    }

    /**
     * Provides the ability to kill the currently executing image background task. This should be
     * called when the image loader will no longer be used.
     */
    public void destroy() {

        // Only the most recently started task is cancelled. Tasks started before it are
        // unaffected.
        if (mImageLoaderTask != null) {
            mImageLoaderTask.cancel(true);
            mImageLoaderTask = null;
        }

        // Clean up dependencies
        mTrickplayImageLoaderListener = null;
        mTrickplayIndex = null;
    }

    /**
     * Background task that loads the trickplay image for a timecode and hands the resulting
     * drawable to the listener on the UI thread.
     */
    private class ImageLoaderTask extends ATVAndroidAsyncTask<Long, Void, Drawable> {

        /**
         * {@inheritDoc}
         */
        @Override
        protected Drawable doInBackground(final Long... args) {
            // destroy() may clear the index while this task is still running.
            final TrickplayIndex trickplayIndex = mTrickplayIndex;
            if (trickplayIndex == null) {
                return null;
            }
            // args[0] is the single offset passed to execute by loadImageAsync.
            final String fileName = trickplayIndex.getImageFileForTimecode(args[0]);
            // Drawable.createFromPath returns null when the file cannot be decoded, so the
            // listener may receive null.
            return Drawable.createFromPath(fileName);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onPostExecute(final Drawable result) {
            // destroy() clears the listener, so results that arrive after it are discarded.
            if (mTrickplayImageLoaderListener != null) {
                    mTrickplayImageLoaderListener.onImageAvailable(result);
            }
        }
    }
}
