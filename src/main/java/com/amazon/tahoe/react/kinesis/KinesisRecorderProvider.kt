/*
 * Builds the two Kinesis recorders the app uses: an unauthenticated one fixed to the default
 * region and an authenticated one whose region is resolved through a callback. Each recorder
 * queues records in its own private app directory and signs requests with Cognito credentials from
 * the credentials manager. Each is wrapped in FreeTimeAWSKinesisRecorder and
 * DeferredKinesisRecorder, tagged with a key that names which one it is.
 */
package com.amazon.tahoe.react.kinesis

import android.content.Context
import com.amazon.tahoe.react.kinesis.cognito.CognitoCredentialsManager
import com.amazonaws.auth.AWSCredentialsProvider
import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.KinesisRecorder
import com.amazonaws.regions.Regions
import java.io.File

class KinesisRecorderProvider(
    private val context: Context,
    private val awsRegionProvider: AWSRegionProvider,
    private val cognitoCredentialsManager: CognitoCredentialsManager
) {
    companion object {
        const val AUTH_KINESIS_DIRECTORY = "auth_kinesis"
        const val UNAUTH_KINESIS_DIRECTORY = "unauth_kinesis"
    }

    /**
     * Built during construction before init runs, because property initializers run in declaration
     * order.
     */
    val unauthRecorder: DeferredKinesisRecorder = DeferredKinesisRecorder(context, FreeTimeAWSKinesisRecorder(context,
            getKinesisRecorder(false, AWSRegionProvider.DEFAULT_AWS_REGION), KinesisRecorderKey.UNAUTH))
    var authRecorder: DeferredKinesisRecorder? = null
        private set

    init {
        createNewAuthRecorder()
    }

    /**
     * authRecorder stays null, or keeps the previous recorder, until the region provider invokes
     * this callback; each call replaces it.
     */
    fun createNewAuthRecorder() {
        awsRegionProvider.getAWSRegionForAuthenticatedAccount { region ->
            authRecorder = DeferredKinesisRecorder(context, FreeTimeAWSKinesisRecorder(context,
                    getKinesisRecorder(true, region), KinesisRecorderKey.AUTH))
        }
    }

    private fun getKinesisRecorder(isAuth: Boolean, region: Regions) = KinesisRecorder(getKinesisDirectory(isAuth),
            region, getCognitoCredentialProvider(region, isAuth))

    private fun getCognitoCredentialProvider(region: Regions, isAuth: Boolean): AWSCredentialsProvider? {
        return if (isAuth) {
            cognitoCredentialsManager.getAuthenticatedCredentialProvider(region)
        } else {
            cognitoCredentialsManager.getUnauthenticatedCredentialProvider(region)
        }
    }

    /**
     * Separate directories keep authenticated and unauthenticated records out of one on-disk
     * queue.
     */
    private fun getKinesisDirectory(isAuth: Boolean): File {
        return if (isAuth) {
            context.getDir(AUTH_KINESIS_DIRECTORY, Context.MODE_PRIVATE)
        } else {
            context.getDir(UNAUTH_KINESIS_DIRECTORY, Context.MODE_PRIVATE)
        }
    }
}
