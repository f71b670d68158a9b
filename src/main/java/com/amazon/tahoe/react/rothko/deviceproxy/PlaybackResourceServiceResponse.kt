/*
 * Holds one parsed reply: bookmark seconds, optional error, catalog metadata.
 */
package com.amazon.tahoe.react.rothko.deviceproxy

data class PlaybackResourceServiceResponse(val videoProgressInSeconds: Long?, val responseError: ResponseError?, val catalogMetaData: CatalogMetaData?)
