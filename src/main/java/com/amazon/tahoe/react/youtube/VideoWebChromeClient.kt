package com.amazon.tahoe.react.youtube

import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.webkit.WebChromeClient

/**
 * Handle the chrome client events for the video view.
 */
class VideoWebChromeClient(val window: Window, val activityView: View) : WebChromeClient() {
    private var callback: CustomViewCallback? = null
    private var currentView: View? = null

    override fun onShowCustomView(view: View, callback: CustomViewCallback) {
        // if a view already exists then immediately terminate the new one
        if (currentView != null) {
            // The new view's callback is not stored, so onHideCustomView only notifies the
            // callback of the first view.
            return
        }
        currentView = view
        window.addContentView(view, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        activityView.visibility = View.GONE
        this.callback = callback
    }

    override fun onHideCustomView() {
        // Hide the custom view.
        if (currentView != null) {
            (currentView?.parent as? ViewGroup)?.removeView(currentView)
            currentView = null
        }

        // Show the content view.
        activityView.visibility = View.VISIBLE

        // Call back
        if (callback != null) {
            callback?.onCustomViewHidden()
            // Cleared so a repeated hide call does not notify the same callback a second time.
            callback = null
        }
    }
}
