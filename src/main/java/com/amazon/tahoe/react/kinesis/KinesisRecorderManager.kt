/*
 * Routes metric records to an authenticated or an unauthenticated recorder, depending on whether a
 * primary Amazon account is present. It also uploads their stored records. Before an authenticated
 * upload, a token fetch runs on the recorder's worker thread. Saves are tagged with a channel name
 * resolved from the chosen recorder's key.
 */
package com.amazon.tahoe.react.kinesis

import android.content.Context

import com.amazon.tahoe.react.auth.AmazonAccountQuery
import com.amazon.tahoe.react.debugpanel.DebugPanelManager
import com.amazon.tahoe.react.kinesis.cognito.CognitoCredentialsManager
import com.amazon.tahoe.react.metrics.BusinessEventChannelResolver

class KinesisRecorderManager(private val context: Context,
                             private val awsRegionProvider: AWSRegionProvider,
                             private val amazonAccountQuery: AmazonAccountQuery,
                             debugPanelManager: DebugPanelManager,
                             private val cognitoCredentialsManager: CognitoCredentialsManager = CognitoCredentialsManager(context, amazonAccountQuery, debugPanelManager),
                             private val kinesisRecorderProvider: KinesisRecorderProvider = KinesisRecorderProvider(context, awsRegionProvider, cognitoCredentialsManager)) {

    private val channelResolver = BusinessEventChannelResolver(debugPanelManager)


    fun submitAllRecords() {
        // The auth recorder is uploaded only while an account is signed in. The unauth recorder is
        // always uploaded.
        if (amazonAccountQuery.primaryAccount != null) {
            kinesisRecorderProvider.authRecorder?.submitAllRecords {
                cognitoCredentialsManager.fetchAtzTokenOnCurrentThread()
            }
        }

        kinesisRecorderProvider.unauthRecorder.submitAllRecords()
    }

    fun saveRecord(data: ByteArray) {
        val recorder = resolveRecorder()
        val eventChannel = getResolvedChannel(recorder)

        // If an account is signed in but no auth recorder exists, the record is silently not
        // saved.
        recorder?.saveRecord(data, eventChannel)
    }

    /**
     * Submit the existing records so that the previous records
     * are sent before the data is wiped upon user logout.
     */
    fun submitRecordsBeforeLogout() {
        // No account check is made here, so records still queued under the auth recorder are sent
        // before logout.
        kinesisRecorderProvider.authRecorder?.submitAllRecords {
            cognitoCredentialsManager.fetchAtzTokenOnCurrentThread()
        }

        kinesisRecorderProvider.unauthRecorder.submitAllRecords()
    }

    /**
     * Clear up the previous cached credentials and identityIds.
     */
    fun clearCachedAuthCredentialsAndIdentityId() {
        cognitoCredentialsManager.clear()
    }

    fun loginAuthWithAmazon() {
        // Builds a new auth recorder after sign-in, so later saves go to it.
        kinesisRecorderProvider.createNewAuthRecorder()
    }

    private fun getResolvedChannel(recorder: DeferredKinesisRecorder?): String {
        // A null recorder falls back to the UNAUTH channel.
        val recorderKey = recorder?.recorderKey ?: KinesisRecorderKey.UNAUTH
        return channelResolver.getChannelForAuthStatus(recorderKey)
    }

    private fun resolveRecorder(): DeferredKinesisRecorder? {
        return if (amazonAccountQuery.primaryAccount != null) kinesisRecorderProvider.authRecorder else kinesisRecorderProvider.unauthRecorder
    }
}
