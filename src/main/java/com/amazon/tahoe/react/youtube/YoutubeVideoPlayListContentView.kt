package com.amazon.tahoe.react.youtube

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.amazon.tahoe.react.R
import java.net.URL

/**
 * This class implements a container view which shows the contents of a
 * YouTube video playlist.
 *
 *
 * We only show the thumbnail no title or info about the video.
 * However, if we wanted to show more information it would be possible
 * to augment this class to add those elements.
 */
class YoutubeVideoPlayListContentView(context: Context) : LinearLayout(context) {
    private val thumbnailView: ImageView
    private var contentItem: YouTubeVideoPlayListContent? = null
    private var downloadImageTask: DownLoadThumbnailTask? = null

    init {
        // Inflates the layout with this LinearLayout as parent, so the thumbnail lookup below
        // finds the child.
        LinearLayout.inflate(context, R.layout.youtube_playlist_content_view, this)
        thumbnailView = findViewById<ImageView>(R.id.content_thumbnail_imageView)!!
        thumbnailView.visibility = View.VISIBLE
    }

    /**
     * Set the content of this view.
     */
    fun setContentItem(contentItem: YouTubeVideoPlayListContent) {
        // Retrieve the video thumbnail from its URL
        this.contentItem = contentItem
        thumbnailView.visibility = View.VISIBLE
        this.downloadImageTask?.cancel(false)
        val downloadImageTask = DownLoadThumbnailTask(thumbnailView)
        this.downloadImageTask = downloadImageTask
        // Each call starts a new background download; the image view keeps its previous bitmap
        // until the download completes.
        downloadImageTask.execute(contentItem.thumbnail)
    }

    companion object {
        private val TAG = "YoutubeContentView"
    }

    /**
     * Download a specified image from the network and show it in the image view.
     */
    private class DownLoadThumbnailTask(internal val imageView: ImageView) : AsyncTask<String, Void, Bitmap?>() {

        /**
         * Runs off the main thread; only the first URL passed to execute is used.
         */
        override fun doInBackground(vararg urls: String): Bitmap? {
            val thumbnailUrl = urls[0]
            var bitmap: Bitmap? = null

            try {
                val inputStream = URL(thumbnailUrl).openStream()
                bitmap = BitmapFactory.decodeStream(inputStream)
            } catch (e: Exception) {
                Log.e(TAG, "Download failure")
            }

            return bitmap
        }

        /**
         * Runs on the main thread, so the image view can be updated here; a null result leaves the
         * current image unchanged.
         */
        override fun onPostExecute(result: Bitmap?) {
            if (result != null) {
                imageView.setImageBitmap(result)
            } else {
                Log.e(TAG, "Download failure")
            }
        }
    }
}
