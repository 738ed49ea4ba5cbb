package com.quaravex.nitro.tools

/**
 * Both methods have empty default bodies, so implementers override only the outcome they need.
 */
interface PermissionResultCallback {

    fun onPermissionGranted(requestCode: Int) {
        // To be overridden
    }

    fun onPermissionDenied(requestCode: Int) {
        // To be overridden
    }
}
