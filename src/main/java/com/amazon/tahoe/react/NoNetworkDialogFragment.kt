package com.amazon.tahoe.react

import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.os.Bundle

import com.amazon.tahoe.react.application.FreeTimeApplication
import com.amazon.tahoe.react.network.NetworkMonitor
import com.amazon.tahoe.react.utils.ReactEvent
import com.amazon.tahoe.react.utils.ReactEventEmitter

/**
 * Shows a modal popup notifying the user that the device is offline.
 */
class NoNetworkDialogFragment : DialogFragment() {
    private lateinit var networkMonitor: NetworkMonitor
    private lateinit var reactEventEmitter: ReactEventEmitter
    private lateinit var feature: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Both casts throw ClassCastException unless the application is a FreeTimeApplication and
        // the hosting activity implements Feature.
        val application = activity.application as FreeTimeApplication

        networkMonitor = application.networkMonitor
        reactEventEmitter = application.reactEventEmitter
        feature = (activity as Feature).featureName
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)

        builder.setTitle(R.string.offline_dialog_title)
        builder.setMessage(R.string.offline_dialog_message)

        builder.apply {
            // A loaded feature that does not restart OOBE gets Close, which only resets the
            // throttle. Otherwise the only choice is Try again, which sends START_OOBE.
            if (isTopFeatureLoaded() && !shouldFeatureStartOobeOnFailure()) {
                setNegativeButton(R.string.close) { _, _ -> networkMonitor.resetThrottle() }

                // Try again is offered here only when the activity implements FeatureLoadedParams.
                if (activity is FeatureLoadedParams) {
                    setPositiveButton(R.string.try_again) { _, _ -> networkMonitor.resetThrottle() }
                }
            } else {
                // This emits START_OOBE before resetting the network throttle.
                setPositiveButton(R.string.try_again) { _, _ ->
                    sendStartOobeEvent()
                    networkMonitor.resetThrottle()
                }
            }
        }

        return builder.create()
    }

    /**
     * Returns whether the top feature is loaded.
     */
    private fun isTopFeatureLoaded() =
            "Loading" != feature

    /**
     * Returns whether the app should navigate to OOBE when an error occurs.
     */
    private fun shouldFeatureStartOobeOnFailure() =
            FeatureConfiguration.getFeatureByName(feature)?.startOobeOnFailure ?: false

    /**
     * Sends a [ReactEvent.START_OOBE] event
     */
    private fun sendStartOobeEvent() {
        reactEventEmitter.emit(ReactEvent.START_OOBE, null)
    }

    companion object {

        /**
         * Creates and initializes a new instance of offline dialog
         *
         * @return A new instance of offline dialog fragment. Cannot be null.
         */
        fun newInstance() =
                NoNetworkDialogFragment()
    }
}
