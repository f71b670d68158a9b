/*
 * Player view that inflates a layout holding a surface view, a texture view, a closed-caption
 * overlay and a stall spinner, and connects them to a player. Every constructor inflates the
 * layout and selects the surface view; setTextureView switches to the texture view. attachTo and
 * detachFrom register the spinner as a listener and pass the caption view and the active video
 * view to the player. The video view should therefore be chosen before attaching. onLayout
 * stretches and centres a surface view whenever the view's bounds change.
 */
package com.valvovik.sye.syeClient.view

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.valvovik.sye.syeClient.ISyePlayer
import com.valvovik.sye.syeClient.R

class BasicSyePlayerView : RelativeLayout, ISyePlayerView {
    private val logTag = "BasicSyePlayerView"
    /**
     * The active video output. Every constructor sets it through setSurfaceView, so it is
     * initialised before attachTo, detachFrom or onLayout can read it.
     */
    lateinit var view: View
        private set

    constructor(context: Context) : super(context) {
        View.inflate(context, R.layout.view_basic_sye_player, this)
        setSurfaceView()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        View.inflate(context, R.layout.view_basic_sye_player, this)
        setSurfaceView()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        View.inflate(context, R.layout.view_basic_sye_player, this)
        setSurfaceView()
    }

    override fun attachTo(player: ISyePlayer) {
        player.addListener(this.findViewById<StalledCircleView>(R.id.spinner)!!)

        val ccView = this.findViewById<SyeClosedCaptionView>(R.id.ccView)
        player.attach(ccView)

        // Anything that is not a TextureView is cast to SurfaceView, and the cast throws
        // ClassCastException if the view is neither.
        when (this.view) {
            is TextureView -> {
                val textureView = this.view as TextureView
                player.attach(textureView)
            }
            else -> {
                val surfaceView = this.view as SurfaceView
                player.attach(surfaceView)
            }
        }
    }

    /**
     * Mirrors attachTo, so the same video view must still be active as when attaching, or a
     * different view is detached from the player.
     */
    override fun detachFrom(player: ISyePlayer) {
        player.removeListener(this.findViewById<StalledCircleView>(R.id.spinner)!!)

        val ccView = this.findViewById<SyeClosedCaptionView>(R.id.ccView)
        player.detach(ccView)

        when (this.view) {
            is TextureView -> {
                val textureView = this.view as TextureView
                player.detach(textureView)
            }
            else -> {
                val surfaceView = this.view as SurfaceView
                player.detach(surfaceView)
            }
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        // The layout params are reset only when the bounds actually changed. Assigning
        // layoutParams requests a new layout, so skipping unchanged passes avoids repeating the
        // work on every layout.
        if (changed) {
            if (this.view is SurfaceView) {
                "onLayout: width=$l-$r height=$t-$b"
                // Makes the surface view fill this layout, centred in it.
                val lay = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                lay.addRule(RelativeLayout.CENTER_IN_PARENT)
                this.view.layoutParams = lay
            }
        }
    }

    /**
     * Makes the surface view the active output and gives it to the caption view, which compares
     * its size with 708 caption windows. It also hides the texture view.
     */
    fun setSurfaceView() {
        this.view = this.findViewById(R.id.videoSurfaceView)!!
        view.visibility = View.VISIBLE

        val ccView = this.findViewById<View>(R.id.ccView) as SyeClosedCaptionView
        ccView.setVideoClientView(view)
        findViewById<View>(R.id.videoTextureView)!!.visibility = View.GONE
    }

    /**
     * Same as setSurfaceView but for the texture view. Call it before attachTo, because attachTo
     * reads view to decide what to attach.
     */
    fun setTextureView() {
        this.view = this.findViewById(R.id.videoTextureView)!!
        view.visibility = View.VISIBLE

        val ccView = this.findViewById<SyeClosedCaptionView>(R.id.ccView)!!
        ccView.setVideoClientView(view)
        findViewById<View>(R.id.videoSurfaceView)!!.visibility = View.GONE
    }
}
