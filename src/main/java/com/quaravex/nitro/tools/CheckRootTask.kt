/*
 * Runs RootBeer's root check on AsyncTask's background thread, then passes the result to the
 * callback on the main thread. A null callback drops the result.
 */
package com.quaravex.nitro.tools

import android.annotation.SuppressLint
import android.content.Context
import android.os.AsyncTask

import com.scottyab.rootbeer.RootBeer

class CheckRootTask(
    @SuppressLint("StaticFieldLeak")
    private val context: Context,
    private val rootTaskCallback: RootTaskCallback?
) : AsyncTask<Unit, Unit, Boolean>() {

    override fun doInBackground(vararg params: Unit): Boolean {
        return RootBeer(context).isRooted
    }

    override fun onPostExecute(isRooted: Boolean) {
        rootTaskCallback?.onResult(isRooted)
    }

    interface RootTaskCallback {
        fun onResult(isRooted: Boolean)
    }
}
