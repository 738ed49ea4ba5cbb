/*
 * Receives a forwarded activity result: the request code, the result code and an optional Intent.
 */
package com.quaravex.nitro.tools

import android.content.Intent

interface ActivityResultCallback {
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
}
