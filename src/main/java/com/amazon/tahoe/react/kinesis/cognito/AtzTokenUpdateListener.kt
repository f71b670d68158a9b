/*
 * Receives each changed ATZ token, or null when there is none.
 */
package com.amazon.tahoe.react.kinesis.cognito

interface AtzTokenUpdateListener {
    fun atzTokenUpdated(newToken: String?)
}
