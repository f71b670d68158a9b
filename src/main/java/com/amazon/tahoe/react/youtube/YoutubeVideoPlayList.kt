package com.amazon.tahoe.react.youtube

import android.content.Context
import android.view.View
import android.widget.AdapterView
import android.widget.ListView

/**
 * Contains the logic related to the playlist behavior.
 *
 *
 * This is a simple implementation that simply loops through the content
 * in the order it is provided. No advanced behavior is implemented for playlist.
 */
class YoutubeVideoPlayList(val context: Context, val player: YoutubeVideoPlayer, val youTubeVideoPlayListContent: List<YouTubeVideoPlayListContent>, val view: ListView) {
    private var currentContent = 0

    /**
     * When we enter playlist view show the ListView of content items.
     */
    init {
        currentContent = 0
        view.visibility = View.VISIBLE
        view.adapter = YoutubeVideoPlayListAdapter(this.context, this.youTubeVideoPlayListContent)
        view.onItemClickListener = AdapterView.OnItemClickListener { parent, itemView, position, id -> playVideoAt(position) }
    }

    val isPlayListEmpty: Boolean
        get() = youTubeVideoPlayListContent.isEmpty()

    fun advancePositionAndPlayNewCurrentItem() {
        // Wraps to the first item after the last, so playback loops; with three items, index 2
        // advances to 0.
        currentContent++

        if (currentContent >= youTubeVideoPlayListContent.size) {
            currentContent = 0
        }

        // Checks the new row so the list highlight follows the item that is playing.
        view.setItemChecked(currentContent, true)
        player.playPlaylistVideo(youTubeVideoPlayListContent[currentContent])
    }

    private fun playVideoAt(videoIndex: Int) {
        var index = videoIndex

        // An index past the end falls back to the first item rather than failing the list lookup.
        if (index >= youTubeVideoPlayListContent.size) {
            index = 0
        }

        currentContent = index
        view.setItemChecked(currentContent, true)
        player.playPlaylistVideo(youTubeVideoPlayListContent[currentContent])
    }
}
