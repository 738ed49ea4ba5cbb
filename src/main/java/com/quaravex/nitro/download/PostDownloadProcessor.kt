/*
 * Declares a one-method contract whose implementers take a DownloadRequest and return nothing.
 */
package com.quaravex.nitro.download

interface PostDownloadProcessor {

    fun process(request: DownloadRequest)
}
