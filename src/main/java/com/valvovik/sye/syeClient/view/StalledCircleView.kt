/*
 * Progress spinner that appears while the player is stalled and hides once playback leaves that
 * state. Visibility changes are posted to the view's handler so they run on the UI thread,
 * whichever thread reports the state change.
 */
package com.valvovik.sye.syeClient.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ProgressBar
import com.valvovik.sye.syeClient.generated.enums.SyePlayerState
import com.valvovik.sye.syeClient.playerListeners.IStateChangeListener

class StalledCircleView : ProgressBar, IStateChangeListener {

    constructor(context: Context) : super(context) {}

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {}
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {}

    private fun setVisibilityOnUiThread(visibility: Int) {
        // handler is null while the view is not attached to a window, and in that case the change
        // is silently dropped.
        val handler = handler
        handler?.post { setVisibility(visibility) }
    }

    override fun onStateChange(from: SyePlayerState, to: SyePlayerState) {
        if (to == SyePlayerState.Stalled) {
            setVisibilityOnUiThread(View.VISIBLE)
        } else {
            // Only a transition out of Stalled hides the spinner; transitions between other states
            // leave its visibility unchanged.
            if (from == SyePlayerState.Stalled) {
                setVisibilityOnUiThread(View.INVISIBLE)
            }
        }
    }
}
