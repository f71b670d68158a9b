package com.amazon.video.sdk.stream

typealias VideoStreamId = String

/**
 * A video stream of a title.
 */
interface VideoStream : Stream

/**
 * A [StreamGroup] of the video streams of a title.
 */
interface VideoStreamGroup : StreamGroup<VideoStream>
