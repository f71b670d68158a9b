package com.amazon.tahoe.react.youtube

import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

/**
 * Manage the playlist and playlist content. This is mainly for the userinterface related work
 * such as clicking on an item in the view. The underlying the playlist support capabilities
 * are managed in the [YoutubeVideoPlayList] class.
 */
class YoutubeVideoPlayListAdapter constructor(
        val context: Context,
        val videoList: List<YouTubeVideoPlayListContent>) : BaseAdapter() {

    override fun getCount(): Int {
        return videoList.size
    }

    override fun getItem(position: Int): Any {
        return videoList[position]
    }

    override fun getItemId(position: Int): Long {
        // Ids are the positions, so an item's id changes if the list order changes.
        return position.toLong()
    }

    /**
     * Returns null when the recycled view is of another type; the error is logged and no content
     * is bound.
     */
    override fun getView(position: Int, existingView: View?, parent: ViewGroup?): View? {
        var convertView: YoutubeVideoPlayListContentView? = null

        if (existingView == null) {
            convertView = YoutubeVideoPlayListContentView(this.context)
        } else if (existingView is YoutubeVideoPlayListContentView) {
            // Reusing a recycled row avoids inflating the layout again for every row.
            convertView = existingView
        } else {
            Log.e(TAG, "Recycled view not a YoutubeVideoPlayListContentView instance")
        }

        convertView?.setContentItem(videoList[position])

        return convertView
    }

    companion object {
        private val TAG = "VideoPlaylistAdapter"
    }
}
