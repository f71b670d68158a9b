package com.valvovik.sye.syeClient.video.surface

import android.view.Surface
import android.view.View
import com.valvovik.sye.syeClient.video.listener.VideoStreamListener

/**
 * A view the player renders its video into.
 */
interface VideoSurface : VideoStreamListener {
    /**
     * Given the surface once it can be drawn on.
     */
    interface SurfaceReceiver {
        fun onSurfaceAvailable(surface: Surface)
    }

    fun addListener(listener: VideoStreamListener)
    fun removeListener()
    fun getListener(): VideoStreamListener?
    fun isNewRendererMode(): Boolean
    fun getResolution(): Resolution2
    fun resetSurfaceReceiver()
    fun getContainingView(): View
    fun getAvailableSurface(surfaceReceiver: SurfaceReceiver)
}
