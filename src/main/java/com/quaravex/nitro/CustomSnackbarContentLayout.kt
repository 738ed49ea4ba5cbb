/*
 * Replaces the orientation that the Snackbar asks for with one read from client configuration.
 * Each setOrientation call looks up the "snackbarOrientation" setting and resolves it through
 * Utils.getOrientationValue before handing the result to the base layout.
 */
package com.quaravex.nitro

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import com.google.android.material.snackbar.SnackbarContentLayout
import com.quaravex.nitro.tools.Utils

@SuppressLint("RestrictedApi")
class CustomSnackbarContentLayout : SnackbarContentLayout {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    companion object {
        private const val KEY_ORIENTATION = "snackbarOrientation"
    }

    /**
     * The orientation argument is ignored, so callers cannot override the configured value.
     */
    @SuppressLint("RestrictedApi")
    override fun setOrientation(orientation: Int) {
        val nitroApplication = NitroApplication.getInstance()
        val snackbarFormat = nitroApplication.settingsManager.getValueFromClientConfig(KEY_ORIENTATION)

        // LinearLayout.HORIZONTAL is passed as the default argument for the lookup.
        val layoutOrientation = Utils.getOrientationValue(snackbarFormat, LinearLayout.HORIZONTAL)
        super.setOrientation(layoutOrientation)
    }

}
