/*
 * Shows a progress screen whose lifetime is driven by static show and close calls that are
 * synchronized on the companion. show records the request and starts the activity. close finishes
 * the registered instance, or, if the activity has not been created yet, sets a flag that makes
 * onCreate finish it at once.
 */
package com.amazon.tahoe.react

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

internal class ProgressActivity : Activity() {
    companion object {
        internal var instance: ProgressActivity? = null

        private var showCalled = false
        private var shouldFinish = false

        @Synchronized fun show(context: Context) {
            showCalled = true
            // SINGLE_TOP reuses an instance that is already on top instead of stacking a second
            // one.
            context.startActivity(
                    Intent("com.amazon.tahoe.action.SHOW_PROGRESS")
                            .setPackage(context.packageName)
                            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK))
        }

        @Synchronized fun close() {
            if (showCalled) {
                // If this activity has been started, either close it by calling instance.finish() or
                // defer until it's started.
                instance?.let { finish(it) } ?: run { shouldFinish = true }
            }
        }

        /**
         * Clears all shared state, so the next show starts fresh.
         */
        private fun finish(activity: Activity) {
            activity.finish()
            showCalled = false
            shouldFinish = false
            instance = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (shouldFinish) {
            finish(this)
        } else {
            // Register the instance.
            instance = this

            // Inflate the contentView.
            setContentView(R.layout.progress_activity)
        }
    }
}
