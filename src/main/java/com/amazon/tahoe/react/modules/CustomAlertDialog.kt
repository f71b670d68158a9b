/*
 * Exposes a React Native method that shows a native alert with a bold custom title and up to three
 * buttons, then settles a promise with the user's choice. The buttons map gives each label under
 * the keys positive, negative and neutral. A tapped button resolves the promise with its key, and
 * cancelling resolves it with null. The dialog is built on the calling thread but shown on the
 * main thread.
 */
package com.amazon.tahoe.react.modules

import android.app.Activity
import android.content.DialogInterface
import android.content.res.Resources
import android.graphics.Typeface
import android.support.v7.app.AlertDialog
import android.widget.TextView
import com.amazon.tahoe.react.utils.runOnMainThread
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap

class CustomAlertDialog(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    override fun getName(): String = javaClass.simpleName

    @ReactMethod
    fun alert(title: String, message: String, buttons: ReadableMap, promise: Promise) {
        // When the context has no current activity, this returns without showing a dialog.
        reactApplicationContext.currentActivity?.let {
            alert(it, title, message, buttons, promise)
        }
    }

    fun alert(activity: Activity, title: String, message: String, buttons: ReadableMap, promise: Promise) {
        val builder = AlertDialog.Builder(activity)
                .setCustomTitle(buildTitle(activity, title))
                .setMessage(message)

        // A button is added only when its key exists and holds a non-null string. The callback is
        // one of the builder's setter references, so each button lands on this same builder.
        fun showButton(buttonType: String, callback: (text: String, listener: ClickListener) -> AlertDialog.Builder) {
            if (buttons.hasKey(buttonType)) {
                val text = buttons.getString(buttonType)

                if (text != null) {
                    callback(text, ClickListener(promise, buttonType))
                }
            }
        }

        showButton("positive", builder::setPositiveButton)
        showButton("negative", builder::setNegativeButton)
        showButton("neutral", builder::setNeutralButton)
        builder.setOnCancelListener { promise.resolve(null) }

        runOnMainThread {
            builder.show()
        }
    }

    private fun buildTitle(activity: Activity, title: String): TextView {
        val titleView = TextView(activity)

        titleView.text = title
        // The left, top and right sides get 25 dp of padding and the bottom gets none.
        titleView.setPadding(dpToPx(PADDING), dpToPx(PADDING), dpToPx(PADDING), dpToPx(0))

        titleView.setTypeface(titleView.typeface, Typeface.BOLD)
        titleView.maxLines = 3
        titleView.textSize = TEXT_SIZE

        return titleView
    }

    private fun dpToPx(dp: Int): Int {
        // This uses the system display density rather than the activity's resources. For example,
        // 25 dp at density 1.5 is 37.5, which truncates to 37 px.
        val scale = Resources.getSystem().displayMetrics.density
        return (dp * scale).toInt()
    }

    /**
     * Resolves the promise with the button's key string, such as "negative", instead of the
     * platform's integer button id.
     */
    internal class ClickListener(val promise: Promise, val which: String) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, button: Int) {
            promise.resolve(which)
        }
    }

    companion object {
        private const val PADDING = 25
        private const val TEXT_SIZE = 18f
    }
}
