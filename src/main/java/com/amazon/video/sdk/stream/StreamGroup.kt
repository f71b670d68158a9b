/*
 * Declares string constants that, being private, are visible only within this file.
 */
package com.amazon.video.sdk.stream

private const val NO_INDEX = ""
private const val NO_SUBTYPE = ""
private const val NO_TRACK_GROUP = ""
private const val FAT_MANIFEST_AUDIO_TRACK_ID = "ALL"
